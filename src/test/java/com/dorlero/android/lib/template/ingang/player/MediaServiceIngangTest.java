package com.dorlero.android.lib.template.ingang.player;

import static com.dorlero.android.lib.template.ingang.activity.PlayerHost.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.dorlero.android.dorlero.art.AppHost;
import com.dorlero.android.lib.template.ingang.activity.FullscreenPlayerIngangActivity;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** J25 the study reports of a playback. */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceIngangTest {
    @Rule public AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        login(host);
        network(true);
    }

    @Test
    public void studySessionIsReportedFromStartToFinish() throws Exception {
        ActivityController<FullscreenPlayerIngangActivity> controller = open(link(FREE_LECTURE));
        manager(controller.get()).pause();
        settle(1);
        controller.pause().stop().destroy();
        settle(1);

        List<String> actions = new ArrayList<>();
        for (JsonElement e : host.backend.data().getAsJsonObject("player").getAsJsonArray("studyReports")) {
            actions.add(e.getAsJsonObject().get("action").getAsString());
            assertEquals("dsp", e.getAsJsonObject().get("type").getAsString());
            assertEquals("5001", e.getAsJsonObject().get("lectureId").getAsString());
        }
        assertEquals("start", actions.get(0));
        assertTrue(actions.toString(), actions.contains("update"));
    }
}
