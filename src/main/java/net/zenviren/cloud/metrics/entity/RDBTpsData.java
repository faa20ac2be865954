/*
 * Row type for the metric_tps table. RDBReporter fills one per named Tps each second with the
 * sampling second, the system and Tps names, and the TPS and TPM values read at that moment.
 */
package net.zenviren.cloud.metrics.entity;

import net.zenviren.common.jdbc.DbColumn;
import net.zenviren.common.jdbc.DbTable;

@DbTable("metric_tps")
public class RDBTpsData {

    /**
     * Holds epoch milliseconds truncated to the second and is annotated as a Timestamp column. The
     * cleanup query compares create_time against a LocalDateTime cutoff.
     */
    @DbColumn(columnType = DbColumn.ColumnType.Timestamp)
    private long createTime;

    private String systemName;

    private String tpsName;

    private int tps;

    private int tpm;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getTpsName() {
        return tpsName;
    }

    public void setTpsName(String tpsName) {
        this.tpsName = tpsName;
    }

    public int getTps() {
        return tps;
    }

    public void setTps(int tps) {
        this.tps = tps;
    }

    public int getTpm() {
        return tpm;
    }

    public void setTpm(int tpm) {
        this.tpm = tpm;
    }
}
