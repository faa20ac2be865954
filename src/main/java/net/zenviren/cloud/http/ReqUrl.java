/*
 * Fills {name} placeholders in a URL template, then passes the result through changeUrl, an
 * identity hook that subclasses override to rewrite the address.
 */
package net.zenviren.cloud.http;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReqUrl {
    /**
     * The match is reluctant, so "{a}/{b}" yields two placeholders rather than one spanning both.
     */
    private static Pattern pattern = Pattern.compile("(\\{.+?\\})");

    /**
     * {xxx}的参数取值顺序为：
     *   1、取reqUrlParams，按index取值
     *   2、取reqParams，按参数名取值
     *
     * @param url
     * @param reqUrlParams
     * @param reqParams
     * @return
     */
    public String parse(String url, List<String> reqUrlParams, ReqParams<?> reqParams) throws Exception {

        StringBuffer sb = new StringBuffer();
        Matcher m = pattern.matcher(url);
        int index = 0;
        while ( m.find()) {
            String param = m.group(1);
            param = param.substring(1, param.length()-1);
            String v = null;
            // The n-th placeholder takes the n-th list entry, and once the list runs out the rest
            // are looked up by name. For example, "/u/{id}/o/{oid}" with ["7"] puts 7 in for id
            // and looks up oid in reqParams.
            if (reqUrlParams != null && reqUrlParams.size() > index) {
                v = reqUrlParams.get(index);
            } else {
                if (reqParams == null) {
                    throw new Exception("ReqParams can not be null!");
                }
                v = reqParams.getParamByName(param);
            }
            // quoteReplacement keeps $ and \ in values literal; values are inserted without URL
            // encoding.
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
            index ++;
        }
        m.appendTail(sb);

        // Host rewriting happens after substitution, on a URL without placeholders.
        return changeUrl(sb.toString());
    }

    public String changeUrl(String url) {
        return url;
    }

}
