/*
 * Servlet filter that lets each request through or forwards it away, based on the client's address
 * and host name. init reads comma-separated blackList and whiteList patterns and a stopPage path
 * from the filter config. doFilter checks the blacklist first: any IP or host match forwards to
 * stopPage. It then checks the whitelist: an IP match, or a host match confirmed by forward
 * lookup, passes the request down the chain. Anything matched by neither list goes to stopPage,
 * and matchIpOrDomain with replace turns each pattern into an anchored regular expression.
 */
package com.baidu.union.web.util.ipdomainfilter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 简单的权限控制的Filter，可以配置一个ip/domain白名单和一个ip/domain黑名单
 * ip/domain可以采用*号通配符。
 * 黑白名单中的ip和domain可以相互匹配
 * 域名过滤在部分环境下会失效，使用时注意
 */
public class IpDomainFilter implements Filter{
    private static Logger log = Logger.getLogger(IpDomainFilter.class);

    // 访问网站的来源ip或domain/ip匹配对应的黑名单表达式，匹配到的ip或domain将禁止访问
    private String[] blackList = new String[0];

    // 访问网站的来源ip或domain/ip匹配对应的白名单表达式，不匹配到的ip或domain将禁止访问
    private String[] whiteList = new String[0];

    // 当被禁止访问时，页面将引导到的拦截页面链接
    private String stopPage = "";

    /**
     * Missing list parameters are taken as empty strings. A missing stopPage ends init before the
     * lists are split, so both lists keep their initial empty arrays.
     */
    public void init(FilterConfig filterConfig) throws ServletException{
        String blackTemp = filterConfig.getInitParameter("blackList");
        String whiteTemp = filterConfig.getInitParameter("whiteList");
        this.stopPage = filterConfig.getInitParameter("stopPage");
        if(blackTemp == null){
            log.error("blackList is null, taken as empty");
            blackTemp = "";
        }
        if(whiteTemp == null){
            log.error("whiteList is null, taken as empty");
            whiteTemp = "";
        }
        if(this.stopPage == null){
            log.error("stopPage can not be null");
            return ;
        }
        // Splitting on commas keeps empty entries, e.g. "" gives one empty pattern and
        // "10.*,,a.com" gives three. matchIpOrDomain rejects empty patterns, so an empty whitelist
        // lets no request through.
        this.blackList = blackTemp.split(",");
        this.whiteList = whiteTemp.split(",");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        // The address and the reported host name are both tested against every pattern, so one
        // list can mix IP and domain patterns.
        String ip = httpRequest.getRemoteAddr();
        String domain = httpRequest.getRemoteHost();
        
        //校验黑名单
        //首先匹配黑名单，如果在黑名单中，则直接跳转到拦截页面
        for(int i = 0;i < blackList.length;i++){
            // The whole blacklist is checked before the whitelist, so a client listed in both is
            // stopped.
            String model = blackList[i];
            //匹配到黑名单的ip
            if(matchIpOrDomain(model, ip)){
                stop(httpRequest, httpResponse, this.stopPage, ip);
                return ;
            }
            //匹配到黑名单的域名
            if(matchIpOrDomain(model, domain)){
                stop(httpRequest, httpResponse, this.stopPage, domain);
                return ;
            }
        }

        //校验白名单
        for(int i = 0;i < whiteList.length;i++){
            String model = whiteList[i];
            //匹配到白名单的ip
            if(matchIpOrDomain(model, ip)){
                chain.doFilter(request, response);
                return ;
            }
            //匹配到白名单的域名，且该域名正向解析结果包含来源ip
            if(matchIpOrDomain(model, domain) && isHostConfirmed(domain, ip)){
                chain.doFilter(request, response);
                return ;
            }
        }

        //上边的校验未通过，则拦截
        stop(httpRequest, httpResponse, this.stopPage, domain + "(" + ip + ")");
    }

    public void destroy() {}

    //禁止该ip/domain访问，并使用forward转向拦截页面
    private void  stop(HttpServletRequest request, HttpServletResponse response, String path, String who){
        try{
            // The forward is the only response this filter sends. A failed forward is just logged,
            // and the request is not passed down the chain either way.
            request.getRequestDispatcher(path).forward(request, response);
        }catch(ServletException e){
            log.error(e.getMessage());
        }catch(IOException e){
            log.error(e.getMessage());
        }
        // Logged whether or not the forward succeeded.
        log.info("stop:" + who + " path:" + request.getServletPath());
    }

    /**
     * 匹配ip或域名是否与对应的表达示式存在
     * @param model 匹配模型，可使用*号通配符
     * @param source 目标匹配字符串，可为ip或域名
     * @return 是否匹配在一起
     */
    private boolean matchIpOrDomain(String model, String source){
        if(model == null || source == null){
            return false;
        }
        // Spaces around comma-separated config entries are dropped, so "10.*, a.com" works.
        model = model.trim();
        String trimmedSource = source.trim();
        if(model.equals("") || source.equals("")){
            return false;
        }

        model = replace(model, ".", "\\.");
        model = replace(model, "*", ".*");
        Pattern p = Pattern.compile("^" + model + "$");
        Matcher m = p.matcher(trimmedSource);
        return m.matches();
    }

    /**
     * 校验域名正向解析的地址中是否包含来源ip
     */
    private boolean isHostConfirmed(String host, String ip){
        if(host == null || ip == null){
            return false;
        }
        try{
            // An IP literal is parsed without a lookup. Resolving the host may query DNS, and any
            // UnknownHostException makes the check fail.
            InetAddress remote = InetAddress.getByName(ip.trim());
            InetAddress[] addresses = InetAddress.getAllByName(host.trim());
            for(int i = 0;i < addresses.length;i++){
                // InetAddress.equals compares the raw addresses, so textual forms of the same
                // address still match.
                if(remote.equals(addresses[i])){
                    return true;
                }
            }
        }catch(UnknownHostException e){
            return false;
        }
        return false;
    }

    /**
     * 替换字符串中所有出现的子串
     */
    private String replace(String inString, String oldPattern, String newPattern){
        if(inString == null){
            return null;
        }
        if(oldPattern == null || newPattern == null){
            return inString;
        }
        StringBuffer sbuf = new StringBuffer();
        int pos = 0;
        int index = inString.indexOf(oldPattern);
        int patLen = oldPattern.length();
        // The search resumes after each match, so inserted text is never rescanned; e.g. "a.b"
        // with "." to "\." gives "a\.b".
        while(index >= 0){
            sbuf.append(inString.substring(pos, index));
            sbuf.append(newPattern);
            pos = index + patLen;
            index = inString.indexOf(oldPattern, pos);
        }
        sbuf.append(inString.substring(pos));
        return sbuf.toString();
    }
}
