package com.prirarix.pctool.p2;

import static com.prirarix.pctool.p2.FakeP2.iu;
import static com.prirarix.pctool.p2.FakeP2.ius;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * The old (JavaFX) update check: the installed application feature against the newest one in the
 * update repository, compared on major.minor.micro only.
 */
class OldP2UpdateServiceTest {

    private static final String APP = "com.prirarix.pctool.app.feature.feature.group";

    @Test
    void anUpdateIsAHigherReleaseNotAnotherBuildQualifier() throws IOException {
        P2UpdateService service = new P2UpdateService();

        assertTrue(service.hasUpdate(new FakeP2(ius(iu(APP, "1.2.3.v1")), ius(iu(APP, "1.2.3.v9"), iu(APP, "1.3.0.v1"))).agent));
        assertFalse(service.hasUpdate(new FakeP2(ius(iu(APP, "1.2.3.v1")), ius(iu(APP, "1.2.3.v9"))).agent));
    }
}
