package com.qualazo.iteacherphone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.BackendServer;

/** Base of the tests that reach the backend: the replacement server runs, empty at the start of each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	@Before
	public void startServer() throws Exception {
		BackendServer.start();
		BackendServer.reset();
	}
}
