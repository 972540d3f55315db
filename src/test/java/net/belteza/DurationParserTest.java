package net.belteza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DurationParserTest {
    @Test void parsesEachUnitAndCombinations() {
        assertEquals(30_000L, DurationParser.parse("30s"));
        assertEquals(600_000L, DurationParser.parse("10m"));
        assertEquals(7_200_000L, DurationParser.parse("2h"));
        assertEquals(129_600_000L, DurationParser.parse("1d12h"));
        assertEquals(604_800_000L, DurationParser.parse("1w"));
        assertEquals(2_592_000_000L, DurationParser.parse("1mo"));
        assertEquals(31_536_000_000L, DurationParser.parse("1y"));
    }

    @Test void rejectsWhatIsNotADuration() {
        for (var input : new String[]{"1x", "", "10", "d", "1d 2h", "0s"}) assertThrows(IllegalArgumentException.class, () -> DurationParser.parse(input), input);
    }
}
