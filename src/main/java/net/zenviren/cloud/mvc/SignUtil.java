/*
 * Checks and builds MD5 request signatures. The parameters' string forms are joined in order by
 * ConcatUtil, then the timestamp and secret are appended and the MD5 hex digest is taken.
 * checkMd5Sign first rejects timestamps too far from the local clock (code 2001), then compares
 * the recomputed digest with the posted one (code 2002). buildSign gives a sender the same digest.
 */
package net.zenviren.cloud.mvc;

import net.zenviren.common.exception.BubbleException;
import net.zenviren.common.util.ConcatUtil;

import org.apache.commons.codec.digest.DigestUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * 签名校验工具类
 */
public class SignUtil {

    /**
     * 校验签名，默认超时时间=600秒
     * @param postSign 前端传来的签名
     * @param secret 之前密钥
     * @param time 前端传来的时间戳
     * @param orgstr 请求参数
     */
    public static void checkMd5Sign(String postSign, String secret, String time, Object... orgstr) throws BubbleException {
        checkMd5Sign(postSign, secret, time, 600, orgstr);
    }

    /**
     * 校验签名
     */
    public static void checkMd5Sign(String postSign, String secret, String time, int gapSecond, Object... orgstr) throws BubbleException {
        // The timestamp is taken as epoch milliseconds, and a non-numeric value throws
        // NumberFormatException. Drift is allowed in either direction: with 600 seconds, 600000 ms
        // ahead passes and 600001 ms behind fails.
        long ts = Long.parseLong(time);
        long gap = Math.abs(System.currentTimeMillis() - ts);
        if( gap > gapSecond * 1000 ) {
            throw new BubbleException("checkMd5Sign失败！").setToUserError(2001, "时间不正确！gap=" + gap , true);
        }
        String orgmd5 = ConcatUtil.source(orgstr.length).value(s -> String.valueOf(orgstr[s])).concat("");
        // The digest uses the time string exactly as posted, so the sender must hash the same text
        // it sends.
        if( ! signEquals(DigestUtils.md5Hex(orgmd5 + time + secret), postSign) ) {
            throw new BubbleException("checkMd5Sign失败！").setToUserError(2002, "签名不正确", true);
        }
    }

    /**
     * 生成签名
     * @param secret 密钥
     * @param time 时间戳
     * @param orgstr 请求参数
     * @return 返回签名
     */
    public static String buildSign(String secret, long time, Object... orgstr) {
        String orgmd5 = ConcatUtil.source(orgstr.length).value(s -> String.valueOf(orgstr[s])).concat("");
        return DigestUtils.md5Hex(orgmd5 + time + secret);
    }

    /**
     * A null posted sign fails. Both sides are lowercased so hex case doesn't matter, and
     * MessageDigest.isEqual compares the byte arrays without returning early at the first
     * mismatch.
     */
    private static boolean signEquals(String expected, String postSign) {
        if (postSign == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                postSign.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }
}
