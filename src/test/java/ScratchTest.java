import org.junit.Test;

public class ScratchTest {
    @Test
    public void measure() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(0);
        java.lang.reflect.Method play = MatchTest.class.getDeclaredMethod("play");
        play.setAccessible(true);
        MatchTest m = new MatchTest();
        long end = System.currentTimeMillis() + 4 * 60000;
        java.util.Set<String> seen = new java.util.TreeSet<>();
        int ft = 0; int last = -1; int lastMode = 0;
        while (System.currentTimeMillis() < end) {
            int screen = Emulator.getInt("screenId");
            int stage = Emulator.getInt("stageCode");
            if (stage != last && stage >= 0) seen.add("code" + stage + "@" + Emulator.getInt("attackerIndex"));
            last = stage;
            int mode = Emulator.getInt("gameMode");
            if (mode == 64 && lastMode != 64) ft++;
            lastMode = mode;
            if (screen == 5) play.invoke(m);
            else if (screen != 8) { Emulator.press(screen == 21 ? -21 : screen == 14 ? -22 : 53); Thread.sleep(250); }
            if (screen == 39) break;
            Thread.sleep(20);
        }
        short[] t = (short[]) Emulator.get("bonusTable");
        System.out.println("MEASURE fouls user=" + t[11] + " cpu=" + t[30] + " ft user=" + t[9] + " cpu=" + t[28] + " score " + t[0] + ":" + t[19] + " mode64 entries=" + ft + " calls=" + seen);
    }
}
