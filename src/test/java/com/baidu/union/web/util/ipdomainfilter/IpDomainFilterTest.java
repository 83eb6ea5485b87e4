/*
 * Tests the IP and host filter's allow/stop decision by driving it with Mockito mocks of the
 * servlet config, request, response, dispatcher and chain. Each test calls passes with blacklist
 * and whitelist init parameters plus a visitor's address and host name, then asserts whether the
 * request went down the chain or to the stop page.
 */
package com.baidu.union.web.util.ipdomainfilter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.*;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class IpDomainFilterTest {

    // runs one request through the filter as a container does; true when it reaches the chain
    private boolean passes(String black, String white, String ip, String host) throws Exception {
        FilterConfig config = mock(FilterConfig.class);
        when(config.getInitParameter("blackList")).thenReturn(black);
        when(config.getInitParameter("whiteList")).thenReturn(white);
        when(config.getInitParameter("stopPage")).thenReturn("/stop.html");
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpServletResponse response = mock(HttpServletResponse.class);
        RequestDispatcher dispatcher = mock(RequestDispatcher.class);
        FilterChain chain = mock(FilterChain.class);
        when(request.getRemoteAddr()).thenReturn(ip);
        when(request.getRemoteHost()).thenReturn(host);
        when(request.getServletPath()).thenReturn("/");
        when(request.getRequestDispatcher("/stop.html")).thenReturn(dispatcher);

        IpDomainFilter filter = new IpDomainFilter();
        filter.init(config);
        filter.doFilter(request, response, chain);

        // A passed request is one the chain was called for exactly once.
        boolean passed = mockingDetails(chain).getInvocations().size() == 1;
        // Demands the stop-page forward exactly when the chain was not reached, so a request that
        // both passes and is stopped fails the test.
        verify(dispatcher, times(passed ? 0 : 1)).forward(request, response);
        return passed;
    }

    @Test
    public void blacklistedIpOrHostIsStoppedEvenWhenWhitelisted() throws Exception {
        assertFalse(passes("10.0.*", "10.0.0.*", "10.0.0.5", "a.example"));
        assertFalse(passes("*.bad.example", "*", "10.0.0.5", "x.bad.example"));
    }

    @Test
    public void whitelistedIpPasses() throws Exception {
        assertTrue(passes("10.9.9.9", "10.0.0.1, 192.168.*.*", "192.168.1.20", "a.example"));
        // '.' in a pattern is literal
        assertFalse(passes("10.9.9.9", "127.0.0.1", "127a0a0a1", "127a0a0a1"));
    }

    @Test
    public void whitelistedHostPassesOnlyWhenItsLookupHoldsTheIp() throws Exception {
        assertTrue(passes("10.9.9.9", "localhost", "127.0.0.1", "localhost"));
        // The same whitelisted host with a different address is expected to be refused.
        assertFalse(passes("10.9.9.9", "localhost", "127.0.0.2", "localhost"));
    }

    @Test
    public void visitorOnNeitherListIsStopped() throws Exception {
        assertFalse(passes("10.9.9.9", "192.168.*", "10.0.0.1", "10.0.0.1"));
    }

    @Test
    public void missingListIsTakenAsEmpty() throws Exception {
        // A null blacklist still lets a whitelisted visitor through, while a null whitelist admits
        // no one.
        assertTrue(passes(null, "10.0.0.*", "10.0.0.1", "10.0.0.1"));
        assertFalse(passes("10.9.9.9", null, "10.0.0.1", "10.0.0.1"));
    }
}
