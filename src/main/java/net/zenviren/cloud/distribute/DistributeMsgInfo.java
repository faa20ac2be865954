/*
 * Carries one message through the distribution queue, together with its target group and the time
 * it was created.
 */
package net.zenviren.cloud.distribute;

/**
 * 发布消息的内部传输类
 */
public class DistributeMsgInfo<T> {

    /**
     * Stamped when the message is built; the processor subtracts it from the current time to
     * measure how long the message has waited.
     */
    private long createTime = System.currentTimeMillis();
    private T data;
    private String distributeGroup;

    DistributeMsgInfo(T data, String distributeGroup) {
        this.data = data;
        this.distributeGroup = distributeGroup;
    }

    public long getCreateTime() {
        return createTime;
    }

    public T getData() {
        return data;
    }

    public String getDistributeGroup() {
        return distributeGroup;
    }
}
