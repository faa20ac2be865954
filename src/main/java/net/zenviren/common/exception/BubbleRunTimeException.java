package net.zenviren.common.exception;

import java.util.concurrent.ThreadLocalRandom;

import net.zenviren.common.log.IAttrLog;

/**
 * 可携带返回用户的错误码和错误信息的运行时异常
 */
public class BubbleRunTimeException extends RuntimeException implements ToUserError {

	private static final long serialVersionUID = 1L;
	private String toUserCode;
	private String toUserMsg;
	/**
	 * Random per exception unless copied from a wrapped ToUserError, keeping one rid across the
	 * chain.
	 */
	private int rid = 0;///请求Id    requestId

	public BubbleRunTimeException(String msg) {
		super(msg);
		rid = ThreadLocalRandom.current().nextInt();
	}

	public BubbleRunTimeException(String msg, Throwable e) {
		super(msg, e);
		// Inherits code, message and rid from a ToUserError cause; otherwise the user fields stay
		// null and a fresh rid is drawn.
		if (e instanceof ToUserError) {
			ToUserError ue = (ToUserError) e;
			this.toUserMsg = ue.getErrorMsg();
			this.toUserCode = ue.getErrorCode();
			this.rid = ue.getRid();
		} else {
			rid = ThreadLocalRandom.current().nextInt();
		}
	}

	/**
	 * 打印rid
	 * @param alog alog
	 * @return BubbleRunTimeException
	 */
	public BubbleRunTimeException logRid(IAttrLog alog) {
		// A null log is skipped, so logRid can be chained without a check.
		if(alog != null) {
			alog.logError(this.getClass().getSimpleName() + ", rid", rid);
		}
		return this;
	}
	
	/**
	 * 设置返回用户的错误码和错误信息，如果之前已设置(非null)，根据cover决定是否覆盖，true覆盖已有，false不覆盖已有
	 * @param toUserCode toUserCode
	 * @param toUserMsg toUserMsg
	 * @param cover cover
	 * @return BubbleRunTimeException
	 */
	public BubbleRunTimeException setToUserError(int toUserCode, String toUserMsg, boolean cover) {
		return this.setToUserError(String.valueOf(toUserCode), toUserMsg, cover);
	}

	/**
	 * setToUserError
	 * @param toUserCode String
	 * @param toUserMsg String
	 * @param cover boolean
	 * @return BubbleRunTimeException
	 */
	public BubbleRunTimeException setToUserError(String toUserCode, String toUserMsg, boolean cover) {
		// Code and message are handled independently; cover false fills only fields still null.
		if (this.toUserCode == null || cover) {
			this.toUserCode = toUserCode;
		}
		if (this.toUserMsg == null || cover) {
			this.toUserMsg = toUserMsg;
		}
		return this;
	}

	/**
	 * 同上
	 * @param toUserMsg String
	 * @param cover boolean
	 * @return BubbleRunTimeException
	 */
	public BubbleRunTimeException setToUserError(String toUserMsg, boolean cover) {
		// With cover true the code is reset to null, which later makes getJsonResponse fall back
		// to its empty code.
		return this.setToUserError(null, toUserMsg, cover);
	}

	/**
	 * getMessage
	 * @return String
	 */
	@Override
	public String getMessage() {
		// Example: "x[ToUserErr=[7]bad](rid=3)"; without user text only "(rid=3)" is appended.
		String toUserErr = ToUserError.getToUserMsg(this, false, "");
		if (toUserErr.length() > 0) {
			return super.getMessage() + "[ToUserErr=" + toUserErr + "]" + getRidString();
		} else {
			return super.getMessage() + getRidString();
		}

	}

	/**
	 * getRid
	 * @return int
	 */
	@Override
	public int getRid() {
		return rid;
	}

	/**
	 * getErrorMsg
	 * @return String
	 */
	@Override
	public String getErrorMsg() {
		return this.toUserMsg;
	}

	/**
	 * getErrorCode
	 * @return String
	 */
	@Override
	public String getErrorCode() {
		return this.toUserCode;
	}

	

}
