/*
 * Checks that Reservoir keeps a ClientInfo, built from a protobuf message, across a second init()
 * with the same arguments. Its username and profile location must read back unchanged, and after
 * delete() the key must be gone.
 */
package de.alretra.ratemypicture2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.protobuf.RmpProtobuf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReservoirTest {

	@Test
	public void clientInfoSurvivesANewInit() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Reservoir.init(context, 250 * 1000);
		RmpProtobuf.ClientInfo proto = RmpProtobuf.ClientInfo.newBuilder()
				.setUsername("anna")
				.setProfile(RmpProtobuf.Profile.newBuilder().setDeviceId("dev1").setLocation("Berlin"))
				.build();
		Reservoir.put("client_info", new ClientInfo(proto));

		// Calling init again before get shows the stored entry outlives a fresh init. The second
		// argument is 250 * 1000 = 250000 both times.
		Reservoir.init(context, 250 * 1000);
		ClientInfo restored = Reservoir.get("client_info", ClientInfo.class);
		assertEquals("anna", restored.getUsername());
		assertEquals("Berlin", restored.getProfile().getLocation());

		Reservoir.delete("client_info");
		assertFalse(Reservoir.contains("client_info"));
	}
}
