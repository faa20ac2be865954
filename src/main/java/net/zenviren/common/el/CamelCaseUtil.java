/*
 * Converts identifiers between camelCase and underscore style one character at a time.
 */
package net.zenviren.common.el;

/**
 * 骆驼命名法工具
 */
public class CamelCaseUtil {

    /**
     * 将驼峰命名转为下划线命名
     * @param name 驼峰命名字符串
     * @return 下划线命名
     */
    public static String camelToUnderline(String name){
        StringBuilder sb=new StringBuilder();
        // A name that already contains an underscore is returned unchanged.
        if(name.indexOf("_")!=-1){
            sb.append(name);
        }else {
            // Both methods read index 0 without a check, so the name must be non-empty.
            char[] charr = name.toCharArray();
            // The first character is copied as it is, so "UserName" becomes "User_name".
            sb.append(charr[0]);
            for (int i = 1; i < charr.length; i++) {
                char ch = charr[i];
                if (Character.isUpperCase(ch)) {
                    sb.append("_").append(Character.toLowerCase(ch));
                } else {
                    sb.append(ch);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 将下划线命名转为驼峰命名
     * @param name 下划线命名字符串
     * @return 驼峰命名
     */
    public static String underlineToCamel(String name){
        StringBuilder sb=new StringBuilder();
        char[] charr=name.toCharArray();
        // A leading underscore is dropped and the next letter uppercased, so "_id" gives "Id" and
        // "user_name" gives "userName"; runs of underscores collapse and all other letters keep
        // their case.
        if(charr[0]!='_')
            sb.append(charr[0]);
        for(int i=1;i<charr.length;i++){
            char ch=charr[i];
            if(ch=='_'){
                continue;
            }
            if(charr[i-1]=='_'){
                sb.append(Character.toUpperCase(ch));
            }else{
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
