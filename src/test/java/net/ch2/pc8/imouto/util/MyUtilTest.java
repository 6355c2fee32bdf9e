/*
 * Checks MyUtil's date helpers: a configured clock time lands on the given day within its blur,
 * and getDifferentialDate counts calendar days crossed, not elapsed time.
 */
package net.ch2.pc8.imouto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * The date rules that the sleep and wake cycle rests on.
 */
class MyUtilTest {

	@Test
	void clockTimeFallsOnTheGivenDayWithinTheBlur() {
		Calendar day = new GregorianCalendar(2026, Calendar.MARCH, 9, 15, 0);
		// Repeated 200 times so that results which vary between calls are each checked against the
		// bound.
		for (int i = 0; i < 200; i++) {
			Calendar time = MyUtil.convertChangeableConfigDateString2Calendar(
					MyUtil.calculateClockTime(day, "06:25", "00:05"));
			// Minutes from 06:25 on the same day; a result of 06:22 gives -3, which is inside the
			// "00:05" blur.
			long minutes = (time.getTimeInMillis() - new GregorianCalendar(2026, Calendar.MARCH, 9, 6, 25)
					.getTimeInMillis()) / 60000;
			assertTrue(Math.abs(minutes) <= 5, time.getTime().toString());
		}
		assertNull(MyUtil.convertChangeableConfigDateString2Calendar(null));
	}

	@Test
	void differentialDateCountsCalendarDays() {
		Calendar lateNight = new GregorianCalendar(2026, Calendar.DECEMBER, 31, 23, 59);
		assertEquals(0, MyUtil.getDifferentialDate(lateNight, new GregorianCalendar(2026, Calendar.DECEMBER, 31, 0, 1)));
		// Only two minutes apart, but the dates fall on different days and count as one; the case
		// above, nearly a day apart, counts as zero.
		assertEquals(1, MyUtil.getDifferentialDate(lateNight, new GregorianCalendar(2027, Calendar.JANUARY, 1, 0, 1)));
	}
}
