/*
 * Checks ApplicationClass's push calls through the OneSignal stub's log: the reported user id must
 * be non-null and the same on each call, and the registration line followed by the tag and
 * external-id calls must appear in that order under the OneSignal tag.
 */
package com.meldalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ApplicationClassTest {

    @Test
    public void pushStartsWithManifestAppIdAndTakesTags() {
        String userId = ApplicationClass.GetOneSignalUserId();
        assertNotNull(userId);
        assertEquals(userId, ApplicationClass.GetOneSignalUserId());

        ApplicationClass.SendTag("level", "12");
        ApplicationClass.DeleteTag("level");
        ApplicationClass.SetExternalUserId("player-7");

        // Keeping only the message text lets the list compare order and content exactly.
        List<String> push = ShadowLog.getLogsForTag("OneSignal").stream().map(log -> log.msg).collect(Collectors.toList());
        assertEquals(List.of("Registered app 00000000-0000-0000-0000-000000000000 as user " + userId,
                "sendTag level=12", "deleteTag level", "setExternalUserId player-7"), push);
    }
}
