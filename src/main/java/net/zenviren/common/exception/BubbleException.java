package net.zenviren.common.exception;

import java.util.concurrent.ThreadLocalRandom;

import net.zenviren.common.log.IAttrLog;

/**
 * Checked counterpart of BubbleRunTimeException with the same user-facing code, message and rid
 * handling.
 */
public class BubbleException extends Exception implements ToUserError {

	private static final long serialVersionUID = 1L;
	private String toUserCode;
	private String toUserMsg;
	/**
	 * Random per exception unless inherited from a wrapped ToUserError, so one rid follows the
	 * whole cause chain.
	 */
	private int rid = 0;///请求Id    requestId

	public BubbleException(String msg) {
		super(msg);
		rid = ThreadLocalRandom.current().nextInt();
	}

	public BubbleException(String msg, Throwable e) {
		super(msg, e);
		// Copies code, message and rid from the cause so wrapping keeps what the user is shown; a
		// cause without them leaves code and message null.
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
	 * @return BubbleException
	 */
	public BubbleException logRid(IAttrLog alog) {
		// Null log is tolerated so callers can chain logRid unconditionally.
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
	 * @return BubbleException
	 */
	public BubbleException setToUserError(int toUserCode, String toUserMsg, boolean cover) {
		return this.setToUserError(String.valueOf(toUserCode), toUserMsg, cover);
	}
	
	/**
	 * setToUserError
	 * @param toUserCode String
	 * @param toUserMsg String
	 * @param cover cover
	 * @return BubbleException
	 */
	public BubbleException setToUserError(String toUserCode, String toUserMsg, boolean cover) {
		// Each field is checked separately: with cover false only the still-null one is filled, so
		// a code and message can come from different calls.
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
	 * @param toUserMsg toUserMsg
	 * @param cover cover
	 * @return BubbleException
	 */
	public BubbleException setToUserError(String toUserMsg, boolean cover) {
		// Passing a null code with cover true clears any existing code.
		return this.setToUserError(null, toUserMsg, cover);
	}
	
	/**
	 * getMessage
	 * @return String
	 */
	@Override
	public String getMessage() {
		// Appends the user text and rid to the plain message, e.g. "failed[ToUserErr=[404]not
		// found](rid=12)"; with neither set only the rid is added.
		String toUserErr = ToUserError.getToUserMsg(this, false, "");
		if (toUserErr.length() > 0) {
			return super.getMessage() + "[ToUserErr=" + toUserErr + "]" + getRidString();
		} else {
			return super.getMessage() + getRidString();
		}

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
	 * getRid
	 * @return int
	 */
	@Override
	public int getRid() {
		return rid;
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
