/*
 * Builds message IDs by packing the current date and time, a platform serial number (mgwid) and a
 * wrapping counter into one number. The 64-bit form is packed by buildMsgId, and the 32-bit form
 * by getIntMsgId. The class-wide state is a default mgwid, chosen at random when the class loads
 * and replaceable through setMgwId, plus two AtomicLong counters. Each counter is reset under a
 * lock when it passes its bit width. The hex variants pass the packed value through ByteUtil to
 * produce a string.
 */
package net.zenviren.common.util;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CMPP协议消息ID生成方式。
 */
public class CmppUtil {

	private static final Logger log = LoggerFactory.getLogger(CmppUtil.class);
	/**
	 * cmpp平台的最大序列号值（13位的二进制）：8191
	 */
	private static final int MaxMgwid = (int) Math.pow(2, 13)-1;
	/**
	 * 18位二进制的最大值（262143）
	 */
	private static final long LongMaxIndex = (long) Math.pow(2, 18)-1;
	/**
	 * 8位二进制的最大值（255）
	 */
	private static final long IntMaxIndex = (long) Math.pow(2, 8)-1;
	/**
	 * 默认的平台序列号值
	 */
	private static long mgwid = getRandomMgwId();
	static{
		// Static initializers run in textual order, so mgwid is already set here. For the same
		// reason MaxMgwid, which comes from Math.pow and not from a constant expression, must stay
		// declared above mgwid, because mgwid's initializer reads it.
		log.info("CmppUtil的默认mgwid="+mgwid);
	}
	/**
	 * 序列号，取值范围不超过LongMaxIndex。
	 */
	private static AtomicLong longIndex = new AtomicLong(0);
	/**
	 * Counter for the 8-bit sequence field of getIntMsgId, which is capped at IntMaxIndex.
	 */
	private static AtomicLong intIndex = new AtomicLong(0);

	/**
	 * 获取一个不超过LongMaxIndex值的序列号。
	 * <ol>
	 * <li>获取序列号，若未超过最大值，直接return；否则</li>
	 * <li>若longIndex仍超过最大值，则重置为0；否则</li>
	 * <li>再次获取一个序列号return。</li>
	 * </ol>
	 */
	private static long getLongIndex() {
		// Calls made one after another yield 1, 2, … 262143 and then 1 again, because the counter
		// is reset to 0 and incremented before the value is returned.
		long re = longIndex.incrementAndGet();
		if (re > LongMaxIndex) {
			synchronized (longIndex) {
				// Re-checked inside the lock so that only the first thread to see the overflow
				// resets the counter; threads that arrive later just increment.
				if (longIndex.get() > LongMaxIndex) {
					longIndex.set(0);
				}
				re = longIndex.incrementAndGet();
			}
		}
		return re;
	}
	
	/**
	 * 获取一个不超过IntMaxIndex值的序列号。
	 * <ol>
	 * <li>获取序列号，若未超过最大值，直接return；否则</li>
	 * <li>若intIndex仍超过最大值，则重置为0；否则</li>
	 * <li>再次获取一个序列号return。</li>
	 * </ol>
	 */
	private static int getIntIndex() {
		long re = intIndex.incrementAndGet();
		if (re > IntMaxIndex) {
			synchronized (intIndex) {
				if (intIndex.get() > IntMaxIndex) {
					intIndex.set(0);
				}
				re = intIndex.incrementAndGet();
			}
		}
		return (int) re;
	}

	/**
	 * 获取一个随机的平台序列号
	 */
	private static long getRandomMgwId() {
		// nextInt(8191 - 200) yields 0 to 7990, and adding 200 gives a serial number from 200 to
		// 8190, which always fits the 13-bit field.
		return ThreadLocalRandom.current().nextInt(MaxMgwid-200) + 200;
	}

	/**
	 * 获取要实际使用MGWID值
	 * @param randomMgwid			是否要使用随机的mgwid
	 */
	private static long getUsedMgwid(boolean randomMgwid) {
		if (randomMgwid) {
			return getRandomMgwId();
		} else {
			return mgwid;
		}
	}

	/**
	 * <pre>
long转成64位二进制数结构如下：

1位	0 					空位；
6位	year 				年份的低6位；
4位	month 				1~12月；
5位 day 				一个月的第几天；
5位 hour 				0~23；
6位 minute  			0~59；
6位	second 				0~59；
13位	平台序列号；
18位 序列号，最大值为262143</pre>
	 * @param cal				日历
	 * @param randomMsgwid		mgwid是否要使用随机的
	 */
	private static long buildMsgId(LocalDateTime cal, boolean randomMsgwid) {
			
		// Masking with 0x3f keeps the low 6 bits of the year in bits 57–62, which leaves bit 63
		// zero so the result stays non-negative.
		long l0 = (long) (cal.getYear() & 0x3f) << 57;
		// Month occupies bits 53–56, day bits 48–52, hour bits 43–47, minute bits 37–42 and second
		// bits 31–36; for example, month 12 becomes 12 << 53.
		long l1 = (long) cal.getMonthValue() << 53;
		long l2 = (long) cal.getDayOfMonth() << 48;
		long l3 = (long) cal.getHour() << 43;
		long l4 = (long) cal.getMinute() << 37;
		long l5 = (long) cal.getSecond() << 31;
		// The serial number fills bits 18–30 and the counter fills bits 0–17, so the fields do not
		// overlap as long as mgwid stays within 13 bits.
		long l6 = getUsedMgwid(randomMsgwid) << 18;
		long l7 = getLongIndex();
		return l0 | l1 | l2 | l3
				| l4 | l5 | l6 | l7;
	}
	
	/**
	 * 获取一个基于时间戳的消息ID，平台序列号默认为初始化的mgwid。
	 */
	public static long getMsgId() {
		LocalDateTime cal = LocalDateTime.now();
		return buildMsgId(cal, false);
	}
	
	/**
	 * 获取一个十六进制格式的基于时间戳的消息ID，平台序列号默认为初始化的mgwid。
	 */
	public static String getMsgIdHex() {
		long id = getMsgId();
		return ByteUtil.byteToHexStr(ByteUtil.longToByte(id));
	}
	
	/**
	 * 获取批量基于时间戳的消息ID，平台序列号默认为初始化的mgwid。
	 */
	public static List<Long> getMsgIdList(int count) {
		List<Long> list = new ArrayList<>();
		// A single timestamp is taken for the whole batch, so the IDs in one call differ only in
		// their 18-bit counter value.
		LocalDateTime cal = LocalDateTime.now();
		for(int i=0; i<count; i++) {
			long l = buildMsgId(cal, false);
			list.add(l);
		}
		return list;
	}
	
	/**
	 * 获取批量的16位16进制格式的基于时间戳的消息ID，平台序列号默认为初始化的mgwid。
	 */
	public static List<String> getMsgIdHexList(int count) {
		List<String> list = new ArrayList<>();
		LocalDateTime cal = LocalDateTime.now();
		for(int i=0; i<count; i++) {
			long l = buildMsgId(cal, false);
			list.add(ByteUtil.byteToHexStr(ByteUtil.longToByte(l)));
		}
		return list;
	}

	/**
	 * 获取一个基于时间戳的消息ID，其中平台序列号为随机值。
	 */
	public static long getMsgIdByRandomMgwId() {
		LocalDateTime cal = LocalDateTime.now();
		return buildMsgId(cal, true);
	}
	
	public static void setMgwId(long id) {
		// Anything above 8191 would spill past bit 30 into the seconds field once it is shifted
		// left by 18.
		if (id > MaxMgwid) {
			throw new RuntimeException("mgwid值太大！id=" + id);
		}
		mgwid = id;
	}

	/**
	 * 32位整数型的基于日期的消息ID，格式：
	 * 1位	0					空位；
	 * 3位	year				年份除以8的余数；
	 * 4位	month 				1~12月；
	 * 5位 	day 				一个月的第几天；
	 * 5位 	hour 				0~23；
	 * 6位 	minute  			0~59；
	 * 8位  序列号				每分钟内的序列号
	 */
	public static int getIntMsgId() {

		LocalDateTime ldt = LocalDateTime.now();

		// 取年份除以8的余数
		int l1 = (ldt.getYear() % 8) << 28;
		// Month fills bits 24–27, day bits 19–23, hour bits 14–18 and minute bits 8–13; for
		// example, hour 23 becomes 23 << 14.
		int l2 = ldt.getMonthValue() << 24;
		int l3 = ldt.getDayOfMonth() << 19;
		int l4 = ldt.getHour() << 14;
		int l5 = ldt.getMinute() << 8;

		// The counter runs from 1 to 255 in bits 0–7 and wraps after 255.
		int l7 = getIntIndex();

		return l1 | l2 | l3 | l4 | l5 | l7;
	}
	
	/**
	 * 获取一个十六进制格式的32位整数型基于日期的消息ID
	 */
	public static String getIntMsgIdHex() {
		int id = getIntMsgId();
		return ByteUtil.byteToHexStr(ByteUtil.intToByte(id));
	}
}
