/*
 * Checks the exchange expiry clocks against the system time zone: NSE and NCDEX count seconds
 * since local midnight on 1 January 1980 and MCX since 1970, each within 2 seconds of now.
 */
package com.belremex.server.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class ByteBufferHelperTest {

	@Test
	void expiryClocksCountSecondsSinceLocalMidnightOfTheirBaseYear() {
		ZonedDateTime now = ZonedDateTime.now();
		long since1980 = Duration.between(LocalDateTime.of(1980, 1, 1, 0, 0).atZone(ZoneId.systemDefault()), now).getSeconds();
		long since1970 = Duration.between(LocalDateTime.of(1970, 1, 1, 0, 0).atZone(ZoneId.systemDefault()), now).getSeconds();
		assertEquals(since1980, ByteBufferHelper.getExpiryTimeForNSE(), 2);
		assertEquals(since1980, ByteBufferHelper.getExpiryTimeForNCDEX(), 2);
		assertEquals(since1970, ByteBufferHelper.getExpiryTimeForMCX(), 2);
	}
}
