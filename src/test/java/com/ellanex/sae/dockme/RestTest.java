/*
 * Calls RestMethodFactory methods directly and checks the ResultStatus and resource that each kind
 * of backend answer turns into. The four cases are a region list, an empty success, a not-found
 * and an unreachable host. sendCode builds an EMAIL_VALIDATION request from one address, so a
 * known and an unknown address reach the two middle branches.
 */
package com.ellanex.sae.dockme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellanex.sae.dockme.rest.RestMethodFactory;
import com.ellanex.sae.dockme.rest.RestMethodResult;
import com.ellanex.sae.dockme.rest.RestMethodResult.ResultStatus;
import com.ellanex.sae.dockme.rest.resource.EmailCredential;
import com.ellanex.sae.dockme.rest.resource.RegionResponse;
import com.ellanex.sae.dockme.stubs.BackendStub;
import com.ellanex.sae.dockme.utils.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** How a backend answer becomes the status the screens branch on. */
@RunWith(RobolectricTestRunner.class)
public class RestTest {

    private static RestMethodResult<?> sendCode(String email) {
        // The request goes to the host of the region stored in AppStorage, so callers store a
        // region first.
        EmailCredential credential = new EmailCredential();
        credential.email = email;
        return RestMethodFactory.getInstance()
                .getRestMethod(RestMethodFactory.Method.EMAIL_VALIDATION, null, credential.toJson(), null).execute();
    }

    @Test
    public void eachAnswerMapsToItsStatus() throws Exception {
        AppRun.backend();
        RestMethodResult<?> regions = RestMethodFactory.getInstance()
                .getRestMethod(RestMethodFactory.Method.REGION, null, null, "se").execute();
        // The REGION call with "se" gets OK and Europe as its first entry.
        assertEquals(ResultStatus.OK, regions.getStatusCode());
        assertEquals("Europe", ((RegionResponse) regions.getResource()).regionEntries.get(0).name);

        AppStorage.setSelectedRegion(AppRun.region("Europe"));
        // An accepted code request returns no body, hence OK_NO_RESPONSE rather than OK.
        assertEquals(ResultStatus.OK_NO_RESPONSE, sendCode("anna@example.com").getStatusCode());
        // What a request carries stays out of the system log
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("anna@example.com")));
        RestMethodResult<?> unknown = sendCode("nobody@example.com");
        // An unknown address maps to NOT_FOUND, with the HTTP reason "Not Found" kept as the
        // status message.
        assertEquals(ResultStatus.NOT_FOUND, unknown.getStatusCode());
        assertEquals("Not Found", unknown.getStatusMsg());

        BackendStub stopped = new BackendStub();
        stopped.stop();
        com.ellanex.sae.dockme.models.Region region = AppRun.region("Europe");
        // With the stored region's host pointing at a stopped server, the call fails before any
        // answer: UNKNOWN status and no resource.
        region.host = stopped.url();
        AppStorage.setSelectedRegion(region);
        RestMethodResult<?> unreachable = sendCode("anna@example.com");
        assertEquals(ResultStatus.UNKNOWN, unreachable.getStatusCode());
        assertTrue(unreachable.getResource() == null);
    }
}
