/*
 * Carries one SQL statement's text together with the stack trace, IP and working directory
 * recorded for it, keyed by sqlKey. All fields are plain strings with setters.
 */
package net.zenviren.common.jdbc.metrics;

/**
 * 一条sql的详细信息，按sqlKey(sql的md5)发送一次
 */
public class SqlDetail {
    private String sqlKey;
    private String sqlText;
    private String stackTrace;
    private String ip;
    private String workDir;

    public String getSqlKey() {
        return sqlKey;
    }

    public void setSqlKey(String sqlKey) {
        this.sqlKey = sqlKey;
    }

    public String getSqlText() {
        return sqlText;
    }

    public void setSqlText(String sqlText) {
        this.sqlText = sqlText;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getWorkDir() {
        return workDir;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }

    @Override
    public String toString() {
        // Prints the full sqlText and stackTrace, so the resulting string can be long.
        return "SqlDetail [sqlKey=" + sqlKey + ", sqlText=" + sqlText + ", stackTrace=" + stackTrace + ", ip=" + ip + ", workDir=" + workDir + "]";
    }
}
