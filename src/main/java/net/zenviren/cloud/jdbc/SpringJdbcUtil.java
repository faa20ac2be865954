/*
 * Looks up named SQL statements for the JDBC helper, preferring statements from XML SQL files and
 * falling back to plain SQL files. Sharding executers are built only from plain SQL files.
 */
package net.zenviren.cloud.jdbc;

import net.zenviren.common.jdbc.ConnectionSource;
import net.zenviren.common.jdbc.JdbcUtil;
import net.zenviren.common.jdbc.ShardingSqlExecuter;
import net.zenviren.common.jdbc.SqlExecuter;
import net.zenviren.common.jdbc.xml.XmlSqlInfo;

public class SpringJdbcUtil extends JdbcUtil {
    public SpringJdbcUtil(ConnectionSource connSource) {
        super(connSource);
    }

    @Override
    public SqlExecuter sqlById(String id) {
        // An id found in XML wins even if a plain SQL file defines the same id.
        XmlSqlInfo xmlSqlInfoById = XmlSqlFileManager.getInstance().getXmlSqlInfoById(id);
        if (xmlSqlInfoById != null) {
            return sql(xmlSqlInfoById);
        }
        String sql = SqlFileManager.getInstance().getSqlById(id);
        return sql(sql);
    }

    @Override
    public ShardingSqlExecuter shardingSqlById(String id) {
        // Only the plain SQL file manager is consulted here; XML definitions are not.
        String sql = SqlFileManager.getInstance().getSqlById(id);
        return shardingSql(sql);
    }

    @Override
    public SqlExecuter sqlByFileAndId(String file, String id) {
        // An XML statement is taken only from the file asked for, named with or without ".xml".
        XmlSqlInfo xmlSqlInfoById = XmlSqlFileManager.getInstance().getXmlSqlInfoById(id);
        // The match ignores case, so file "user" or "USER.xml" matches a statement from
        // "user.xml". If the id belongs to another XML file, the plain lookup by id and file runs
        // instead.
        if (xmlSqlInfoById != null && (file.equalsIgnoreCase(xmlSqlInfoById.getSqlFileInfo().getFileName())
                || (file + ".xml").equalsIgnoreCase(xmlSqlInfoById.getSqlFileInfo().getFileName()))) {
            return sql(xmlSqlInfoById);
        }
        String sql = SqlFileManager.getInstance().getSqlByIdAndFileName(id, file);
        return sql(sql);
    }

    @Override
    public ShardingSqlExecuter shardingSqlByFileAndId(String file, String id) {
        String sql = SqlFileManager.getInstance().getSqlByIdAndFileName(id, file);
        return shardingSql(sql);
    }

}
