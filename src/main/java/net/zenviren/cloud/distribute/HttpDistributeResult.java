/*
 * Packages the outcome of one distributed message: the message itself, a result category and a
 * free-text remark. Within the processor, only WaitingTimeout and OtherError are created, and the
 * other categories come from the supplied request function.
 */
package net.zenviren.cloud.distribute;

/**
 * 分发结果数据类
 */
public class HttpDistributeResult<T> {

    private DistributeMsgInfo<T> msgInfo;
    private HttpDistributeResultType resultType;
    private String remark;

    public enum HttpDistributeResultType {
        Success,
        WaitingTimeout,
        HttpRequestError,
        HttpResponseError,
        OtherError
    }

    public HttpDistributeResult(DistributeMsgInfo<T> msgInfo, HttpDistributeResultType resultType, String remark) {
        this.msgInfo = msgInfo;
        this.resultType = resultType;
        this.remark = remark;
    }

    public DistributeMsgInfo<T> getMsgInfo() {
        return msgInfo;
    }

    public HttpDistributeResultType getResultType() {
        return resultType;
    }

    public String getRemark() {
        return remark;
    }
}
