package net.zenviren.cloud.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.zenviren.common.jdbc.JdbcUtilException;
import net.zenviren.common.util.ConcatUtil;
import net.zenviren.common.util.LinkedIgnoreCaseMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * SQL文件管理器<br>
 * SQL文件格式如下<br>
 * -- id{sql id1}<br>
 * -- 这里可以放一行或者多行注释，最终在解析sql的时候将会忽略<br>
 * select ...<br>
 * <br>
 * -- id{sql id2}<br>
 * select ...<br>
 * <br>
 * 在/* *\/或者--内的注释内容不会被保存到最终的sql语句中
 */
public class SqlFileManager {

    private static final Logger log = LoggerFactory.getLogger(SqlFileManager.class);


    private static SqlFileManager sqlfmgr = new SqlFileManager();
    /**
     * Each id maps to every statement loaded under it, one SqlInfo per occurrence in load order;
     * writers lock on this map.
     */
    private static Map<String, List<SqlInfo>> sqlmap = new LinkedIgnoreCaseMap<>();

    /**
     * One loaded statement together with the name of the resource file it came from, which is what
     * tells duplicate ids apart.
     */
    static class SqlInfo {
        String fileName;
        String sql;
        SqlInfo(String fileName, String sql) {
            this.fileName = fileName;
            this.sql = sql.trim();   //sql的前后空格需要去掉！！！
        }
    }

    private SqlFileManager() {}

    public static SqlFileManager getInstance() {
        return sqlfmgr;
    }


    static Collection<String> parseSqlLocations(String config) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        boolean addDefault = true;
        if(config!=null && config.length()>0) {
            String[] sarr = config.split(",");
            for(String p : sarr) {
                set.add(p);
                if(p.contains("jdbcUtil")) {
                    addDefault = false;
                }
            }
        }
        if(addDefault) {
            set.add("classpath*:jdbcUtil/*.*");
        }
        return set;
    }

    public void loadFiles(String config) {
        for(String p : parseSqlLocations(config)) {
            loadFile(p);
        }
    }

    /**
     * A failure resolving the pattern is thrown as JdbcUtilException, but a failure reading or
     * parsing a single file is only logged, so the remaining files still load. Names not ending in
     * .sql (case-insensitive) are skipped, because the default pattern matches every file in the
     * folder.
     */
    private void loadFile(String path) {
        try {
            ResourcePatternResolver resourceLoader = new PathMatchingResourcePatternResolver();
            Resource[] source = resourceLoader.getResources(path);
            for(Resource r : source) {
                String fname = r.getFilename();
                if(!fname.toLowerCase().endsWith(".sql")) {
                    continue;
                }
                log.debug("JdbcUtil加载sql文件！url="+r.getURL());
                try {
                    InputStream is = r.getInputStream();
                    byte[] barr = new byte[1024];
                    int i = is.read(barr);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while(i != -1) {
                        bos.write(barr, 0, i);
                        i = is.read(barr);
                    }
                    is.close();
                    bos.flush();
                    bos.close();
                    String content = new String(bos.toByteArray(), "UTF-8");
                    parseSqlFile(fname, content);
                }catch(Exception e) {
                    log.error("解析sql格式的sql文件出错！fname="+fname, e);
                }
            }
        }catch(Exception e) {
            throw new JdbcUtilException("读取文件出错！path="+path, e);
        }
    }

    private void parseSqlFile(String fname, String content) {
        char[] charr = content.toCharArray();
        boolean MultiLineComments = false;
        boolean singleLineComments = false;
        String id = null;

        StringBuilder sql = new StringBuilder();
        for(int i=0; i<charr.length; i++) {
            char ch = charr[i];
            char nextch = 0;
            if(i<(charr.length-1)) {
                nextch = charr[i+1];
            }
            char next2ch = 0;
            if(i<(charr.length-2)) {
                next2ch = charr[i+2];
            }
            if(ch == 'i' && nextch == 'd' && next2ch == '{') {
                if(id != null) {
                    addToSqlMap(id, fname, sql.toString());
                    id = null;
                }
                sql.delete(0, sql.length());
                StringBuilder idsb = new StringBuilder();
                for(int k=i+3; k<charr.length; k++) {
                    if(charr[k] == '}') {
                        i = k;
                        break;
                    }
                    idsb.append(charr[k]);
                }
                id = idsb.toString();
            }

            //忽略在/**/或者--内的内容
            if(!MultiLineComments && !singleLineComments) {
                if(ch=='/' && nextch=='*') {
                    MultiLineComments = true;
                    i++;
                }else if(ch=='-' && nextch=='-') {
                    singleLineComments = true;
                    i++;
                }else {
                    sql.append(ch);
                }
            }

            // The newline that ends a -- comment is itself not appended, because the append check
            // above ran while the flag was still set.
            if(singleLineComments && ch=='\n') {
                singleLineComments = false;
            }
            if(MultiLineComments && (ch=='*' && nextch=='/')) {
                MultiLineComments = false;
                i++;
            }
        }
        // Text before the first id{ is thrown away: the buffer is cleared at every id{.
        if(id != null) {
            //最后一个sql
            addToSqlMap(id, fname, sql.toString());
        }
    }

    /**
     * Holds the map's lock while looking up and creating the id's list, so two loads adding the
     * same id share one list; a repeated id appends instead of replacing.
     */
    private void addToSqlMap(String id, String fname, String sql) {
        synchronized (sqlmap) {
            List<SqlInfo> sqllist = sqlmap.get(id);
            if(sqllist == null) {
                sqllist = new ArrayList<>();
                sqlmap.put(id, sqllist);
            }
            sqllist.add(new SqlInfo(fname, sql));
            log.debug("success load sql file! fileName="+fname+"; id="+id);
        }
    }

    /**
     * 根据sql的唯一标识id获取sql语句<br>
     * 如果有多个文件中都存在这个sql id，那么将会抛出异常
     * @param id sql的id
     * @return sql
     */
    public String getSqlById(String id) {
        // Throws both for an unknown id and for an id loaded more than once, naming the files;
        // e.g. an id found in a.sql and b.sql reports filenames=a.sql, b.sql.
        List<SqlInfo> silist = sqlmap.get(id);
        if(silist == null) {
            throw new JdbcUtilException("sql文件中没有找到该id对应的sql语句！id="+id);
        }
        if(silist.size() > 1) {
            String fstr = ConcatUtil.source(silist).value(si->si.fileName).concat(", ");
            throw new JdbcUtilException("sql文件中找到该id对应的sql语句有多个！filenames="+fstr);
        }
        return silist.get(0).sql;
    }

    /**
     * 根据sql的唯一标识id获取sql语句<br>
     * 如果有多个文件中都存在这个sql id，那么存在多个，将由传入的fname来决定获取哪一个
     * @param id sql的id
     * @param fname 如果找到多个相同的id，那么由文件名来区别
     * @return sql
     */
    public String getSqlByIdAndFileName(String id, String fname) {
        List<SqlInfo> silist = sqlmap.get(id);
        if(silist == null) {
            throw new JdbcUtilException("sql文件中没有找到该id对应的sql语句！id="+id);
        }
        for(SqlInfo si : silist) {
            // File names compare ignoring case, with or without the .sql suffix, so fname user
            // matches User.sql; the first match in load order wins.
            if(si.fileName.equalsIgnoreCase(fname) || si.fileName.equalsIgnoreCase(fname+".sql")) {
                return si.sql;
            }
        }
        throw new JdbcUtilException("sql文件fileName="+fname+"中没有找到该id对应的sql语句！id="+id);
    }

    public static void main(String[] args) {
    }
}
