/*
 * Feeds hand-written caster answers to NtripClient.readSourceTable and checks the mount points
 * kept and the nearest one chosen.
 */
package com.obdetia.xgpsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NtripClientTest {
    private static void read(String table) throws IOException {
        // ISO-8859-1 maps each character to one byte.
        NtripClient.readSourceTable(new ByteArrayInputStream(table.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void theSourceTableKeepsTheStreamsWithAPositionAndTheNearestIsPicked() throws IOException {
        // Only STR rows with a position before ENDSOURCETABLE are kept: the CAS row, BROKEN with
        // empty coordinates and AFTER are dropped.
        read("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n\r\n"
                + "CAS;caster.example;2101;X;X;0;KOR;37.0;127.0;0.0.0.0;0;\r\n"
                + "STR;NORTH;North;RTCM 3.2;;2;GPS;N;KOR;38.0000;127.0000;0;0;g;none;B;N;0;\r\n"
                + "STR;BROKEN;Broken;RTCM 3.2;;2;GPS;N;KOR;;;0;0;g;none;B;N;0;\r\n"
                + "STR;SOUTH;South;RTCM 3.2;;2;GPS;N;KOR;35.0000;129.0000;0;0;g;none;B;N;0;\r\n"
                + "ENDSOURCETABLE\r\nSTR;AFTER;After;RTCM 3.2;;2;GPS;N;KOR;36.0;128.0;0;0;g;none;B;N;0;\r\n");
        assertEquals("[NORTH, SOUTH]", NtripClient.getMountPoints().toString());
        assertEquals(129.0, NtripClient.getMountPointLocations().get(1).getLongitude(), 1e-9);
        // (35.5, 128.5) lies 0.5 degrees from SOUTH on each axis but 2.5 and 1.5 from NORTH.
        assertEquals("SOUTH", NtripClient.nearestMountPoint(35.5, 128.5));
        assertEquals("NORTH", NtripClient.nearestMountPoint(37.2, 126.9));

        try {
            // A 401 answer throws IOException, and the two points read earlier stay.
            read("HTTP/1.0 401 Unauthorized\r\n\r\n");
            fail();
        } catch (IOException refused) {
            assertEquals(2, NtripClient.getMountPoints().size());
        }
    }
}
