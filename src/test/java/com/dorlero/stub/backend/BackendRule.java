package com.dorlero.stub.backend;

import com.dorlero.android.lib.template.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** Runs the backend stand-in on R.string.domain for the length of one test. */
public class BackendRule extends ExternalResource {
    public BackendStub stub;

    @Override
    protected void before() throws Throwable {
        stub = BackendStub.start(RuntimeEnvironment.getApplication().getString(R.string.domain));
    }

    @Override
    protected void after() {
        stub.stop();
    }
}
