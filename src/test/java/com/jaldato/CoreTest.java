/*
 * Robolectric tests of TsBridgeHolder's throttled status delivery to observers, of
 * GoTsCore.tryLoad when its native library is absent, and of GoTsCoreDispatcher as a dynamic proxy
 * handler. The holder is a process-wide singleton, so the throttle test resets it first and always
 * removes its observer.
 */
package com.jaldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaldato.tsbridge.SocketProtector;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TsBridgeHolder's status fan-out and GoTsCore's loading and callback proxies. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Fails the test with an exception when a delivered status has no "state" field.
     */
    private static String state(String status) throws Exception {
        return new JSONObject(status).getString("state");
    }

    @Test
    public void statusesAreThrottledWithTheNewestKept() throws Exception {
        // Resets the throttle clock and the pending status, so the first status of this test is
        // delivered at once.
        Fresh.holder();
        TsBridgeHolder holder = TsBridgeHolder.INSTANCE;
        holder.attachContext(RuntimeEnvironment.getApplication());
        List<String> seen = new ArrayList<>();
        TsBridgeHolder.Observer observer = seen::add;
        holder.addObserver(observer);
        try {
            TsCore core = holder.getCore();
            core.down();
            core.up("https://c", "k", "phone", -1, 0);
            core.down();
            // The first status goes at once; the two within 100 ms coalesce into the newest.
            assertEquals(2, seen.size());
            // Once the window passes, the one coalesced status, the newest from the second down,
            // is delivered.
            DartSide.Player.runFor(100);
            assertEquals(3, seen.size());
            assertEquals("Stopped", state(seen.get(2)));
            // A status after the window goes at once.
            DartSide.Player.runFor(100);
            // The last delivery is more than 100 ms old, so this down is delivered directly,
            // making four.
            core.down();
            assertEquals(4, seen.size());
            // A stop pushed while a status waits for the window drops that older status.
            core.up("https://c", "k", "phone", -1, 0);
            // The up's status is still waiting for its window, and the stop replaces it, so one
            // delivery follows, reading "Stopped".
            holder.emitStopped();
            DartSide.Player.runFor(100);
            assertEquals(5, seen.size());
            assertEquals("Stopped", state(seen.get(4)));
        } finally {
            // Removed in finally so later tests sharing the singleton do not append to this list.
            holder.removeObserver(observer);
        }
    }

    @Test
    public void goCoreFallsBackWithoutItsNativeLibrary() {
        // With no native library in the test process, tryLoad answers null rather than throwing.
        assertNull(GoTsCore.Companion.tryLoad(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
    }

    @Test
    public void callbackProxiesAnswerObjectMethodsAndHandOnCalls() throws Exception {
        DeskStreamSink sink = new DeskStreamSink();
        // The dispatcher gets the sink from its function along with the number 3; the assertions
        // show interface calls reach that sink.
        com.jaldato.tsbridge.DeskStreamSink sinkProxy = (com.jaldato.tsbridge.DeskStreamSink) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {com.jaldato.tsbridge.DeskStreamSink.class},
                new GoTsCoreDispatcher(v -> sink, 3));
        assertEquals(sink.capabilities(), sinkProxy.capabilities());
        // equals is answered by the handler: a proxy equals itself but not the object behind it.
        assertTrue(sinkProxy.equals(sinkProxy));
        assertNotEquals(sinkProxy, sink);

        List<Object> protectedFds = new ArrayList<>();
        // With the number 1, protect hands its argument to the function, so the list ends up
        // holding 42.
        SocketProtector protector = (SocketProtector) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SocketProtector.class}, new GoTsCoreDispatcher(fd -> protectedFds.add(fd), 1));
        protector.protect(42);
        assertEquals(List.of(42), protectedFds);
    }
}
