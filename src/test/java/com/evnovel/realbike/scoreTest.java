/*
 * Tests the high-score screen against a score server run for each test as a separate Java process
 * from stubs/ScoreServer.java on a free port. The screen finds that server through the scores.host
 * and scores.port system properties. The screen's client thread posts results to the main looper,
 * so every step that touches the screen goes through onMainQueue, and awaitScores polls until the
 * expected rows and best time appear. Each test sets the device id the screen sends and may save
 * stage records or a nickname first. After each test every opened screen is torn down on the main
 * queue and the server process is destroyed.
 */
package com.evnovel.realbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** The score screen against the stand-in server of stubs/, started as the README says. */
@RunWith(RobolectricTestRunner.class)
public class scoreTest {

    private Process server;
    private final List<ActivityController<score>> opened = new ArrayList<>();

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void startServerAndPointAtIt() throws Exception {
        int port = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The JDK's java launcher runs the single source file directly, and output is discarded so
        // a full pipe can't stall the server.
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Probes every 100 ms for up to 60 s; the assertion fails at once if the process has died.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException notYet) {
                assertTrue("score server did not start", server.isAlive() && System.currentTimeMillis() < end);
            }
        }
        // The screen takes its host and port from these properties; later tests override the port.
        System.setProperty("scores.host", "127.0.0.1");
        System.setProperty("scores.port", String.valueOf(port));
    }

    @After
    public void closeScreensAndServer() {
        for (ActivityController<score> controller : opened) {
            // Torn down through onMainQueue so posts from the client thread can't pile up
            // meanwhile.
            onMainQueue(() -> controller.pause().stop().destroy());
        }
        server.destroy();
    }

    /**
     * The client thread posts to the main looper without pause, faster than Robolectric runs the
     * posts. Holding the queue's lock, which posting takes, holds the thread back while the main
     * looper works.
     */
    private static void onMainQueue(Runnable work) {
        synchronized (Looper.getMainLooper().getQueue()) {
            work.run();
            // idle runs every queued message, including those work posted, before the lock is
            // released.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void save(String name, String content) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            out.write(content.getBytes(StandardCharsets.US_ASCII));
        }
    }

    private score open(String deviceId) {
        // The device id is set before the screen is built; it is sent in requests such as
        // GET#IMEI# followed by the id and the stage.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
        ActivityController<score> controller = Robolectric.buildActivity(score.class);
        opened.add(controller);
        // Setup runs under the lock so the client thread the screen starts can't flood the queue
        // before the first idle.
        onMainQueue(controller::setup);
        return controller.get();
    }

    /** Lets the main looper run the client thread's posts until the screen shows these scores. */
    private static void awaitScores(score activity, String rows, String best) throws InterruptedException {
        // Polls for up to 20 s, running queued posts each pass and sleeping 10 ms so the client
        // thread can go on.
        long end = System.currentTimeMillis() + 20000;
        while (!rows(activity).equals(rows) || !text(activity, R.id.TextViewTime).equals(best)) {
            assertTrue("the list shows: " + rows(activity), System.currentTimeMillis() < end);
            onMainQueue(() -> { });
            Thread.sleep(10);
        }
    }

    private static String rows(score activity) {
        ViewGroup list = activity.findViewById(R.id.LinearLayoutScores);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                // Only the first cell of a row is followed by " | ", giving rows like "1 - Rider1
                // (Level 2) | 1:05.43"; the error row comes out with nothing after the bar.
                rows.append(((TextView) row.getChildAt(j)).getText()).append(j == 0 ? " | " : "");
            }
            rows.append('\n');
        }
        return rows.toString();
    }

    private static String text(score activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int title(score activity) {
        return shadowOf(activity.findViewById(R.id.TextViewTitle).getBackground()).getCreatedFromResId();
    }

    private static void enterNickname(String nickname) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(nickname);
        // OK is pressed under the main queue's lock, so what it posts runs before the test goes
        // on.
        onMainQueue(dialog.getButton(AlertDialog.BUTTON_POSITIVE)::performClick);
    }

    @Test
    public void firstVisitAsksANicknameThenListsTheSavedRecord() throws Exception {
        // 65432 ms shows as 1:05.43, and the 2 shows as the level.
        save("datastage1", "65432.0#2#");
        score activity = open("350000000000001");

        enterNickname("Rider1");

        // The row carries the entered nickname beside the saved time and level.
        awaitScores(activity, "1 - Rider1   (Level 2) | 1:05.43\n", "1:05.43");
        // The accepted name is stored in the nickname file.
        try (FileInputStream in = activity.openFileInput("nickname")) {
            assertEquals("Rider1", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void savedNicknameSkipsTheDialogAndNextReloadsUpToStageTwo() throws Exception {
        save("nickname", "Rider2");
        save("datastage2", "90000.0#3#");
        score activity = open("350000000000002");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Stage 1 has no saved record here: no rows and a best of 0:00.00.
        awaitScores(activity, "", "0:00.00");

        activity.findViewById(R.id.ButtonNext).performClick();
        assertEquals(R.drawable.title_highscores_stage2, title(activity));
        // 90000 ms from datastage2 shows as 1:30.00 at level 3.
        awaitScores(activity, "1 - Rider2   (Level 3) | 1:30.00\n", "1:30.00");

        // Lite mode stops at stage 2; Previous goes back to stage 1.
        activity.findViewById(R.id.ButtonNext).performClick();
        assertEquals(R.drawable.title_highscores_stage2, title(activity));
        activity.findViewById(R.id.ButtonPrevious).performClick();
        assertEquals(R.drawable.title_highscores_stage1, title(activity));
        awaitScores(activity, "", "0:00.00");
    }

    @Test
    public void accentedNicknameComesBackWholeOnTheNextVisit() throws Exception {
        save("datastage1", "65432.0#2#");
        score first = open("350000000000005");
        enterNickname("FrédériqueDesCévenne");
        String rows = "1 - FrédériqueDesCévenne   (Level 2) | 1:05.43\n";
        awaitScores(first, rows, "1:05.43");

        // A second screen with the same device id and no name entered still shows the whole name.
        awaitScores(open("350000000000005"), rows, "1:05.43");
    }

    @Test
    public void leavingAndComingBackKeepsLoadingTheStages() throws Exception {
        save("nickname", "Rider6");
        save("datastage2", "80000.0#3#");
        score activity = open("350000000000006");
        awaitScores(activity, "", "0:00.00");

        // A full leave-and-return runs on the main queue, and Next must still fetch stage 2
        // afterwards.
        onMainQueue(() -> opened.get(0).pause().stop().restart().start().resume());
        activity.findViewById(R.id.ButtonNext).performClick();
        awaitScores(activity, "1 - Rider6   (Level 3) | 1:20.00\n", "1:20.00");
    }

    @Test
    public void badNicknamesToastAndCloseTheScreen() {
        score tooShort = open("350000000000003");
        // One character is below the 2-to-20 range: the toast is shown and the screen closes.
        enterNickname("a");
        assertEquals("Names must be between 2 and 20 characters", ShadowToast.getTextOfLatestToast());
        assertTrue(tooShort.isFinishing());

        score withSpace = open("350000000000003");
        // Only letters and digits pass, so the space is refused the same way and no nickname file
        // is written.
        enterNickname("ab c");
        assertEquals("Names can only contains letters and numbers", ShadowToast.getTextOfLatestToast());
        assertTrue(withSpace.isFinishing());
        assertFalse(new File(withSpace.getFilesDir(), "nickname").exists());
    }

    @Test
    public void unreachableServerShowsTheError() throws Exception {
        // A port from freePort has nothing listening once its socket closes, so the connection is
        // refused.
        System.setProperty("scores.port", String.valueOf(freePort()));
        save("nickname", "Rider4");
        score activity = open("350000000000004");

        awaitScores(activity, "Server not found, please try later. | \n", "");
    }

    @Test
    public void serverClosingWithoutAnAnswerShowsTheError() throws Exception {
        // A local listener reads one request line per connection, records it, then closes the
        // connection. Once answerStages is set, it answers GET#STAGE# requests with "2".
        List<String> commands = new CopyOnWriteArrayList<>();
        AtomicBoolean answerStages = new AtomicBoolean();
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true) {
                    try (Socket client = silent.accept()) {
                        String command = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                        commands.add(command);
                        if (answerStages.get() && command.startsWith("GET#STAGE#")) {
                            client.getOutputStream().write("2\n".getBytes());
                        }
                    } catch (java.io.IOException closed) {
                        // accept throws once the try block closes the server socket, which ends
                        // the thread.
                        return;
                    }
                }
            }).start();
            System.setProperty("scores.port", String.valueOf(silent.getLocalPort()));
            save("nickname", "Rider7");
            score activity = open("350000000000007");
            String error = "Server not found, please try later. | \n";
            // Every request is closed unanswered at first, so the error row shows with an empty
            // best.
            awaitScores(activity, error, "");

            // The list arrives, then the personal best gets no answer.
            answerStages.set(true);
            activity.findViewById(R.id.ButtonNext).performClick();
            // Waits up to 20 s for the stage-2 personal-best request carrying this device id.
            for (long end = System.currentTimeMillis() + 20000; !commands.contains("GET#IMEI#350000000000007#2"); Thread.sleep(10)) {
                assertTrue("no personal best asked: " + commands, System.currentTimeMillis() < end);
            }
            // One unanswered request is enough for the error row and empty best to show again.
            awaitScores(activity, error, "");
        }
    }
}
