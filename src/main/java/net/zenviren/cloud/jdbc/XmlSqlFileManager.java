/*
 * Loads XML-format SQL definitions from the same locations SqlFileManager uses and keeps each
 * parsed XmlSqlInfo under its map key in a singleton. loadFiles walks every location, and loadFile
 * reads each .xml resource as UTF-8 and passes it to XmlSqlFileParser. parseXmlSqlFile then stores
 * the results; when a key repeats, the first-loaded entry stays and a warning names both files.
 */
package net.zenviren.cloud.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import net.zenviren.common.jdbc.JdbcUtilException;
import net.zenviren.common.jdbc.xml.XmlSqlFileParser;
import net.zenviren.common.jdbc.xml.XmlSqlInfo;
import net.zenviren.common.util.LinkedIgnoreCaseMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class XmlSqlFileManager {

    private static final Logger log = LoggerFactory.getLogger(SqlFileManager.class);


    private static XmlSqlFileManager sqlfmgr = new XmlSqlFileManager();
    /**
     * Unlike in SqlFileManager this map is an instance field, reached through the single static
     * instance.
     */
    private Map<String, XmlSqlInfo> sqlmap = new LinkedIgnoreCaseMap<>();

    private XmlSqlFileManager() {}

    public static XmlSqlFileManager getInstance() {
        return sqlfmgr;
    }

    public void loadFiles(String config) {
        for(String p : SqlFileManager.parseSqlLocations(config)) {
            loadFile(p);
        }
    }

    /**
     * Only names ending in .xml are read, so one jdbcUtil folder can feed both managers. A single
     * file's errors are logged and skipped, while a pattern that cannot be resolved is thrown as
     * JdbcUtilException.
     */
    private void loadFile(String path) {
        try {
            ResourcePatternResolver resourceLoader = new PathMatchingResourcePatternResolver();
            Resource[] source = resourceLoader.getResources(path);
            for(Resource r : source) {
                String fname = r.getFilename();
                if(!fname.toLowerCase().endsWith(".xml")) {
                    continue;
                }
                log.debug("JdbcUtil加载xml格式的sql文件！url="+r.getURL());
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
                    parseXmlSqlFile(fname, content);
                }catch(Exception e) {
                    log.error("解析Xml格式的sql文件出错！fname="+fname, e);
                }
            }
        }catch(Exception e) {
            throw new JdbcUtilException("读取文件出错！path="+path, e);
        }
    }

    /**
     * A parse error leaves nothing from this file in the map, because entries are stored only
     * after parseXmlSqlFile on the parser returns.
     */
    private void parseXmlSqlFile(String fname, String content) throws Exception {
        XmlSqlFileParser parser = new XmlSqlFileParser(fname, content);
        parser.parseXmlSqlFile();

        for(XmlSqlInfo xmlSqlInfo : parser.getSqlInfoList()) {
            String key = xmlSqlInfo.getMapKey();
            if(sqlmap.containsKey(key)) {
                //id重复，不新增，避免后面加载的会覆盖掉前面加载的
                log.warn("xml配置的sqlid重复！key="+key
                        +"; fname1="+xmlSqlInfo.getSqlFileInfo().getFileName()
                        +"; fname2="+sqlmap.get(key).getSqlFileInfo().getFileName());
            }else {
                sqlmap.put(key, xmlSqlInfo);
            }
        }
    }

    /**
     * 根据sql的名字获取sqlinfo信息
     * 获取完整的xml格式的sql信息
     * @param sqlId sql的静态id
     * @return sql信息
     */
    public XmlSqlInfo getXmlSqlInfoById(String sqlId) {
        // Returns null for an unknown id, where SqlFileManager throws instead.
        return sqlmap.get(sqlId);
    }
}
