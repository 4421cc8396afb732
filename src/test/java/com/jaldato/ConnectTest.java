/*
 * Robolectric tests of two connect types: a ResolveResponse written to a Parcel and read back
 * through its CREATOR keeps its bundle, feature list, version and connection result, and a
 * ConnectionCallback reports the outcome it carries to the client's listener.
 */
package com.jaldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.Parcel;

import app.common.ConnectionStatus;
import app.common.FeatureEntry;
import app.connect.ConnectionCallback;
import app.connect.ConnectionDetails;
import app.connect.ResolveResponse;
import com.google.android.gms.common.internal.a_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ResolveResponse's parcel round trip and ConnectionCallback's relay. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void resolveResponseRoundTripsThroughItsCreator() {
        ResolveResponse out = new ResolveResponse();
        out.extras = new Bundle();
        out.extras.putString("account", "me");
        // 70000 is above the 16-bit range, so the assertion on it checks the version comes back as
        // a full int.
        out.features = new FeatureEntry[] {new FeatureEntry("mesh", 3), new FeatureEntry("desk", 70000)};
        out.version = 12;
        out.connectionResult = new ConnectionDetails(4, "sign in");
        Parcel parcel = Parcel.obtain();
        out.writeToParcel(parcel, 0);
        // Reading starts wherever the position is, so it is rewound to the start first.
        parcel.setDataPosition(0);

        ResolveResponse in = ResolveResponse.CREATOR.createFromParcel(parcel);
        assertEquals("me", in.extras.getString("account"));
        assertEquals(2, in.features.length);
        assertEquals("desk", in.features[1].name);
        assertEquals(70000, in.features[1].version);
        assertEquals(12, in.version);
        assertEquals(4, in.connectionResult.statusCode);
        assertEquals("sign in", in.connectionResult.message);
        // After reading, the position equals the size: the creator read exactly what writeToParcel
        // wrote, nothing short or left over.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void connectionCallbackRelaysTheOutcome() {
        List<ConnectionStatus> reported = new ArrayList<>();
        // Each reported status is appended, so later assertions index deliveries in order.
        a_2 client = new a_2(reported::add);
        // Code 0 with no bundle must arrive as the shared SUCCESS instance; assertSame checks
        // identity, not equality.
        new ConnectionCallback(client, 0, null).deliver();
        assertSame(ConnectionStatus.SUCCESS, reported.get(0));
        // A nonzero code becomes the second report, carrying code 7.
        new ConnectionCallback(client, 7, new Bundle()).deliver();
        assertEquals(7, reported.get(1).code);
    }
}
