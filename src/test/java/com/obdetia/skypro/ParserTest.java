/*
 * Checks two things on plain objects, with no Android runtime: how XGPSParser turns NMEA sentences
 * into position, satellite and fix values, and how CommonValue formats positions, speeds and
 * altitudes for the selected unit. JUnit creates a new instance of the class for each test method,
 * so every test starts with an empty parser. Sentences are written as bare bodies and framed by
 * XGPSParser.sentence before being parsed as US-ASCII bytes. The unit tests set the Select_ fields
 * on a fresh CommonValue and read the formatted strings back.
 */
package com.obdetia.skypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.XGPSParser;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The parser's and the formatting rules, on a parser of its own. */
public class ParserTest {
    private final XGPSParser parser = new XGPSParser();

    /**
     * Bodies are given without the leading "$" and the checksum. The first test relies on
     * XGPSParser.sentence to add a frame the parser accepts, because the same GGA sent unframed is
     * dropped.
     */
    private void feed(String... bodies) {
        for (String body : bodies) {
            byte[] bytes = XGPSParser.sentence(body).getBytes(StandardCharsets.US_ASCII);
            parser.parse(bytes, bytes.length);
        }
    }

    @Test
    public void sentencesWithAWrongOrMissingChecksumAreDropped() {
        // The same GGA sentence appears twice in one buffer, first with a "*00" checksum and then
        // with none. Neither may set the position, so the latitude degree stays 0.
        byte[] bad = "$GPGGA,120000.00,3730.0000,N,12700.0000,E,1,08,0.9,40.0,M,,M,,*00\r\n$GPGGA,120000.00,3730.0000,N,12700.0000,E,1,08,0.9,40.0,M,,M,,\r\n"
                .getBytes(StandardCharsets.US_ASCII);
        parser.parse(bad, bad.length);
        assertEquals(0, parser.getLatitudeDegree());
        // Fix quality 2 marks the fix as DGPS. "3730.0000" is 37 degrees 30 minutes, which is 37.5
        // degrees.
        feed("GPGGA,120000.00,3730.0000,N,12700.0000,E,2,08,0.9,40.0,M,,M,,");
        assertEquals(37.5f, parser.getLatitude(), 1e-4);
        assertEquals("40.0", parser.getAltitude());
        assertEquals("12:00:00.00", parser.getTime());
        assertTrue(parser.getIsDGPS());
    }

    @Test
    public void aGsvGroupCountsOnlyOnceItsLastSentenceArrives() {
        // The fields "2,1,05" mean sentence 1 of 2 in a group that lists 5 satellites, so this
        // system's table stays empty until sentence 2 arrives.
        feed("GLGSV,2,1,05,65,40,100,30,66,20,200,25,72,10,300,12,80,50,050,40");
        assertTrue(parser.getDictOfSatInfo(2).isEmpty());
        // Satellite 81 has an empty SNR field, and the parser stores it as 0.
        feed("GLGSV,2,2,05,81,05,010,,1");
        assertEquals(5, parser.getDictOfSatInfo(2).size());
        assertEquals(0, parser.getDictOfSatInfo(2).get(81).SNR);
        assertEquals(300, parser.getDictOfSatInfo(2).get(72).azimuth);

        // The first GSA ends in system ID 2 and is filed under GLONASS. The second has no system
        // field and is filed under index 1. "07" comes back as "7", so leading zeros are dropped.
        feed("GNGSA,A,3,65,66,,,,,,,,,,,1.6,0.9,1.3,2", "GNGSA,A,3,07,46,,,,,,,,,,,1.6,0.9,1.3");
        assertEquals(Arrays.asList("65", "66"), parser.getSatsUsedInPosCalc(2));
        assertEquals(Arrays.asList("7", "46"), parser.getSatsUsedInPosCalc(1));
        // The expected value is the integer mean of the SNRs of used satellites 65 and 66: (30 +
        // 25) / 2 = 27.
        assertEquals((30 + 25) / 2, parser.avgUsableSatSNR());
        assertEquals(1.3f, parser.getVdop(), 1e-6);
    }

    @Test
    public void withoutAFixThePositionIsNotTaken() {
        // Fix quality 0 and GSA mode 1 mean no fix, so the altitude stays empty and the longitude
        // stays 0.
        feed("GPGGA,120000.00,,,,,0,00,99.9,,M,,M,,", "GPGSA,A,1,,,,,,,,,,,,,99.9,99.9,99.9");
        assertEquals(1, parser.getFixType());
        assertEquals("", parser.getAltitude());
        assertEquals(0, parser.getLongitudeDegree());
        // RMC status "V" marks the data as void, and the speed stays at "0.00".
        feed("GPRMC,120001.00,V,,,,,,,170324,,,N");
        assertEquals("0.00", parser.getSpeed());
    }

    @Test
    public void positionsSpeedsAndAltitudesFollowTheChosenUnits() {
        CommonValue units = new CommonValue();
        units.Select_Position = 0;
        // In DMS form, 30.25 minutes splits into 30' and 0.25 × 60 = 15.00".
        assertEquals("37°30'15.00\" N", units.getPositionString(37, 30.25f, "N"));
        // A negative value takes the second hemisphere label. 126.99° gives 0.99 × 60 = 59.4',
        // which is 59' 24.00".
        assertEquals("126°59'24.00\" W", units.getPositionString(-126.99, "E", "W"));
        units.Select_Position = 1;
        assertEquals("37°30.2500' N", units.getPositionString(37, 30.25f, "N"));
        units.Select_Position = 2;
        assertEquals("37.504167° S", units.getPositionString(-37.5041667, "N", "S"));

        units.Select_Speed = 0;
        // The input is in m/s: 10 × 1.944 = 19.4 knots, and 10 × 2.237 = 22.4 mph.
        assertEquals("19.4 knots", units.getSpeedString("10.00"));
        units.Select_Speed = 1;
        assertEquals("22.4 mph", units.getSpeedString("10.00"));
        units.Select_Altitude = 0;
        // 100 m × 3.281 = 328 ft. With 2 in place of 3 as the second argument, the altitude is
        // withheld as "--".
        assertEquals("328 ft", units.getAltitudeString("100.0", 3));
        assertEquals("--", units.getAltitudeString("100.0", 2));
    }
}
