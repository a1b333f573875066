/*
 * Stand-in for the game's high-score server, which is not part of this project and is not
 * rebuilt here: a plain TCP server on loopback that answers the one-line commands of
 * score.ClientThread, keeping its records in memory.
 *
 * Start it with:  java stubs/ScoreServer.java [port]      (port 4511 when none is given)
 * and point the app at it with the system properties scores.host and scores.port.
 *
 *   SUBMIT#<device id>#<nickname>#t1#l1#...#t9#l9#<check>   no answer; keeps the nickname and
 *                                                           the nine records (0#0: none)
 *   GET#STAGE#<n>             answers <n>#name#time#level#... best time first, 50 at most
 *   GET#IMEI#<device id>#<n>  answers <n>#<best time>, 0 when there is none
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    private static final int STAGES = 9;
    private static final int MAX_LISTED = 50;

    /** One device's latest submission: its nickname and, per stage, time in ms and level. */
    private static final class Player {
        String nickname;
        final long[] times = new long[STAGES + 1];
        final int[] levels = new int[STAGES + 1];
    }

    private final Map<String, Player> players = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4511;
        ScoreServer server = new ScoreServer();
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("score server listening on " + listener.getLocalSocketAddress());
            while (true) {
                try (Socket client = listener.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
                    String line = in.readLine();
                    String answer = line == null ? null : server.handle(line);
                    if (answer != null) {
                        out.println(answer);
                    }
                } catch (IOException | RuntimeException e) {
                    System.out.println("dropped a connection: " + e);
                }
            }
        }
    }

    /** The answer to one command line, or null where the command has none. */
    String handle(String line) {
        String[] field = line.split("#", -1);
        if (field[0].equals("SUBMIT")) {
            submit(field);
            return null;
        }
        if (field[0].equals("GET") && field[1].equals("STAGE")) {
            return stage(Integer.parseInt(field[2]));
        }
        if (field[0].equals("GET") && field[1].equals("IMEI")) {
            int stage = Integer.parseInt(field[3]);
            Player player = players.get(field[2]);
            return stage + "#" + (player == null ? 0 : player.times[stage]);
        }
        throw new IllegalArgumentException("unknown command " + line);
    }

    private void submit(String[] field) {
        Player player = new Player();
        player.nickname = field[2];
        for (int stage = 1; stage <= STAGES; stage++) {
            player.times[stage] = Long.parseLong(field[1 + 2 * stage]);
            player.levels[stage] = Integer.parseInt(field[2 + 2 * stage]);
        }
        players.put(field[1], player);
    }

    private String stage(int stage) {
        List<Player> ranked = new ArrayList<>();
        for (Player player : players.values()) {
            if (player.times[stage] > 0) {
                ranked.add(player);
            }
        }
        ranked.sort(Comparator.comparingLong(player -> player.times[stage]));
        StringBuilder answer = new StringBuilder().append(stage);
        for (Player player : ranked.subList(0, Math.min(MAX_LISTED, ranked.size()))) {
            answer.append('#').append(player.nickname)
                  .append('#').append(player.times[stage])
                  .append('#').append(player.levels[stage]);
        }
        return answer.toString();
    }
}
