import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static final int[] lookupTable;
   public static GloftKBPB midlet;
   public static Display display;
   public static Graphics graphics;
   public static int screenState;
   public static SpriteSheet[] sprites;
   public static SpriteSheet activeSprite;
   public static int focusIndex;
   public static int opponent;
   public static boolean flagSwap;
   static short[] scores;
   static int bonusCount2;
   static final int[] boardOrder;
   static byte[][][] itemStats;
   static byte[] slotOrder;
   static byte[] cellBuffer;
   static String[] nameTable;
   static int gameMode;
   static boolean hardMode;
   public static String[] stringTable;
   static int cursorY;
   static int cursorTarget;
   static int animSteps;
   static int animOffset;
   static int cursorRow;
   static int cursorMaxY;
   static boolean exitRequested;
   static int nextScreen;
   static byte[] saveData;
   static int cursor2;

   // Swaps data[target] with the bracket slot (1518..1547) that holds the value of data[source].
   private static void swapInBracket(byte[] data, int target, int source) {
      // The displaced value moves to wherever the incoming value was, so 1518..1547 keeps the same
      // set of values. If no slot holds data[source], nothing changes.
      byte previous = data[target];

      for(int slot = 1518; slot < 1548; ++slot) {
         if (data[slot] == data[source]) {
            data[target] = data[source];
            data[slot] = previous;
            break;
         }
      }

   }

   private static void updateTopScorers() {
      // The 300 counters cover 30 teams × 10 players at 1188..1487, indexed team*10 + player. Only
      // the top five are kept, as shorts at 1548..1557 (place 4 → 1556).
      int[] ranking = rankScorers(0, 300);

      for(int place = 0; place < 5; ++place) {
         putShort(saveData, 1548 + place * 2, ranking[place]);
      }

   }

   private static int[] rankScorers(int start, int count) {
      int[] order = new int[count];

      for(int index = start; index < start + count; ++index) {
         order[index - start] = index;
      }

      byte[] goals = new byte[count];
      System.arraycopy(saveData, 1188 + start, goals, 0, count);

      // only the first ten places are bubbled into order
      for(int pass = 0; pass < 10; ++pass) {
         for(int j = count - 1; j > pass; --j) {
            // Strict > keeps the lower index first among equal counts. The comparison is on signed
            // bytes.
            if (goals[j] > goals[j - 1]) {
               swapBytes(goals, j, j - 1);
               int tmp = order[j];
               order[j] = order[j - 1];
               order[j - 1] = tmp;
            }
         }
      }

      return order;
   }

   /**
    * Sorts six groups of five at 1488..1517, swapping a pair when compareTeams returns 0, then
    * builds the thirty-slot bracket at 1518..1547.
    */
   private static void sortGroupsAndSeed() {
      for(int group = 0; group < 6; ++group) {
         for(int end = group * 5 + 4; end > group * 5; --end) {
            for(int j = group * 5; j < end; ++j) {
               if (compareTeams(saveData[1488 + j], saveData[1488 + j + 1]) == 0) {
                  swapBytes(saveData, 1488 + j, 1488 + j + 1);
               }
            }
         }
      }

      // Group leaders sit at the start of each five-byte group only after the group sort above, so
      // this must follow it. Groups 0–2 seed 1518..1520 and groups 3–5 seed 1533..1535, splitting
      // the bracket into halves of fifteen.
      swapInBracket(saveData, 1518, 1488);
      swapInBracket(saveData, 1519, 1493);
      swapInBracket(saveData, 1520, 1498);
      swapInBracket(saveData, 1533, 1503);
      swapInBracket(saveData, 1534, 1508);
      swapInBracket(saveData, 1535, 1513);

      // This sorts indices 3..14 (slots 1521..1532), the teams behind the first half's three
      // leaders. The next loop does the same for 1536..1547.
      for(int end = 14; end > 3; --end) {
         for(int j = 3; j < end; ++j) {
            if (compareTeams(saveData[1518 + j], saveData[1518 + j + 1]) == 0) {
               swapBytes(saveData, 1518 + j, 1518 + j + 1);
            }
         }
      }

      for(int end = 29; end > 18; --end) {
         for(int j = 18; j < end; ++j) {
            if (compareTeams(saveData[1518 + j], saveData[1518 + j + 1]) == 0) {
               swapBytes(saveData, 1518 + j, 1518 + j + 1);
            }
         }
      }

      // This covers indices 0..3, so the best of the sorted remainder at 1521 can still rise above
      // a group leader. The first four of each half end up fully ordered.
      for(int end = 3; end > 0; --end) {
         for(int j = 0; j < end; ++j) {
            if (compareTeams(saveData[1518 + j], saveData[1518 + j + 1]) == 0) {
               swapBytes(saveData, 1518 + j, 1518 + j + 1);
            }
         }
      }

      for(int end = 18; end > 15; --end) {
         for(int j = 15; j < end; ++j) {
            if (compareTeams(saveData[1518 + j], saveData[1518 + j + 1]) == 0) {
               swapBytes(saveData, 1518 + j, 1518 + j + 1);
            }
         }
      }

   }

   /**
    * Simulates every fixture of one league round. When skipPlayerMatch is set, the fixture of the
    * team at saveData[40] is left out.
    */
   private static void playLeagueRound(boolean skipPlayerMatch, boolean advanceDay) {
      System.arraycopy(saveData, 1158, saveData, 978, 30);
      if (advanceDay) {
         ++saveData[46];
      }

      for(int home = 0; home < 30; ++home) {
         // Only entries with bit 6 set are played, and the low six bits give the other team, so
         // each pairing runs once. The working copy at 978 comes from the table at 1158.
         if ((saveData[978 + home] & 64) != 0) {
            int away = saveData[978 + home] & 63;
            boolean favourPlayer = false;
            if (away == saveData[40] || home == saveData[40]) {
               if (skipPlayerMatch) {
                  continue;
               }

               if (hardMode) {
                  favourPlayer = true;
               }
            }

            byte[] result = simulateMatch(home, away);
            // With hardMode set, a simulated loss for the team at saveData[40] becomes a win by
            // swapping the scores. A draw is left as it is.
            if (favourPlayer && (home == saveData[40] && result[1] > result[0] || away == saveData[40] && result[0] > result[1])) {
               byte tmp = result[0];
               result[0] = result[1];
               result[1] = tmp;
            }

            putShort(saveData, 1098 + home * 2, result[0]);
            putShort(saveData, 1098 + away * 2, result[1]);
            int scorer;
            // A draw falls to the away side. The scorer code is team*10 + player (team 7, player 3
            // → 73).
            if (result[0] > result[1]) {
               scorer = home * 10 + result[2];
               putShort(saveData, 1038 + home * 2, scorer);
            } else {
               scorer = away * 10 + result[2];
               putShort(saveData, 1038 + away * 2, scorer);
            }

            recordResult(home, away, result[0] > result[1], scorer);
         }
      }

   }

   private static boolean hasMatchThisRound() {
      // An opponent value of 30, one past the last team index, means no fixture this round.
      return (saveData[1158 + saveData[40]] & 63) == 30 ? false : true;
   }

   /**
    * Plays one leg of every knockout tie when saveData[1558] is non-zero, otherwise a league
    * round, and saves either way. For tie t, the teams are at 1560+2t, the wins at 1576+2t, the
    * leg scores at 1592+4t and the scorer codes at 1624+4t.
    */
   private static void playMatchday(boolean playerMatchPlayed) {
      if (saveData[1558] != 0) {
         boolean playerAdvanced = false;

         for(int tie = 0; tie < saveData[1558]; ++tie) {
            int needed = winsNeeded();
            // A tie stays open while both sides are below winsNeeded(). Every leg adds exactly one
            // win to one side, so four wins settle it within seven legs.
            if (saveData[1576 + tie * 2] < needed && saveData[1576 + tie * 2 + 1] < needed) {
               if (playerMatchPlayed && (saveData[1560 + tie * 2] == saveData[40] || saveData[1560 + tie * 2 + 1] == saveData[40])) {
                  // -1 means no scorer has been chosen yet. Once picked, the scorer is reused.
                  if (bonusCount2 == -1) {
                     accumulateStats(1, 2, true);
                     accumulateStats(12, 13, true);
                     accumulateStats(20, 21, true);
                     accumulateStats(31, 32, true);
                     bonusCount2 = pickScorer();
                  }

                  int scorerIndex = bonusCount2 % 10;
                  if (saveData[1560 + tie * 2] == saveData[40]) {
                     // The player's goals are always scores[0] and the opponent's are scores[19].
                     // They are stored in listed order (first team at 1592 + tie*4) whichever side
                     // the player is on.
                     putShort(saveData, 1592 + tie * 4, scores[0]);
                     putShort(saveData, 1592 + tie * 4 + 2, scores[19]);
                     if (scores[0] > scores[19]) {
                        int scorer = scorerIndex + saveData[1560 + tie * 2] * 10;
                        putShort(saveData, 1624 + tie * 4, scorer);
                        ++saveData[1576 + tie * 2];
                        ++saveData[1188 + scorerIndex + saveData[40] * 10];
                     } else {
                        int scorer = scorerIndex + saveData[1560 + tie * 2 + 1] * 10;
                        putShort(saveData, 1624 + tie * 4 + 2, scorer);
                        ++saveData[1576 + tie * 2 + 1];
                        ++saveData[1188 + scorerIndex + saveData[1560 + tie * 2 + 1] * 10];
                     }
                  } else {
                     putShort(saveData, 1592 + tie * 4, scores[19]);
                     putShort(saveData, 1592 + tie * 4 + 2, scores[0]);
                     if (scores[0] > scores[19]) {
                        int scorer = scorerIndex + saveData[1560 + tie * 2 + 1] * 10;
                        putShort(saveData, 1624 + tie * 4 + 2, scorer);
                        ++saveData[1576 + tie * 2 + 1];
                        ++saveData[1188 + scorerIndex + saveData[40] * 10];
                     } else {
                        int scorer = scorerIndex + saveData[1560 + tie * 2] * 10;
                        putShort(saveData, 1624 + tie * 4, scorer);
                        ++saveData[1576 + tie * 2];
                        ++saveData[1188 + scorerIndex + saveData[1560 + tie * 2] * 10];
                     }
                  }
               } else {
                  // tie*2 is always even, so the odd-slot flip in isHomeFirst never applies here.
                  // The result is mapped back so the first listed team's score stays first.
                  boolean homeFirst = isHomeFirst(saveData[1559], tie * 2);
                  byte first = homeFirst ? saveData[1560 + tie * 2] : saveData[1560 + tie * 2 + 1];
                  byte second = !homeFirst ? saveData[1560 + tie * 2] : saveData[1560 + tie * 2 + 1];
                  byte[] result = simulateMatch(first, second);
                  putShort(saveData, 1592 + tie * 4, result[homeFirst ? 0 : 1]);
                  putShort(saveData, 1592 + tie * 4 + 2, result[homeFirst ? 1 : 0]);
                  if (result[0] > result[1] && homeFirst || result[0] < result[1] && !homeFirst) {
                     int scorer = saveData[1560 + tie * 2] * 10 + result[2];
                     putShort(saveData, 1624 + tie * 4, scorer);
                     ++saveData[1576 + tie * 2];
                     ++saveData[1188 + scorer];
                  } else {
                     int scorer = saveData[1560 + tie * 2 + 1] * 10 + result[2];
                     putShort(saveData, 1624 + tie * 4 + 2, scorer);
                     ++saveData[1576 + tie * 2 + 1];
                     ++saveData[1188 + scorer];
                  }
               }
            } else {
               // Decided ties store zeros so that scores and scorers from an earlier leg don't
               // carry over.
               putShort(saveData, 1592 + tie * 4, 0);
               putShort(saveData, 1592 + tie * 4 + 2, 0);
               putShort(saveData, 1624 + tie * 4, 0);
               putShort(saveData, 1624 + tie * 4 + 2, 0);
            }
         }

         boolean playerTieDecided = false;

         for(int tie = 0; tie < saveData[1558]; ++tie) {
            int needed = winsNeeded();
            if ((saveData[1560 + tie * 2] == saveData[40] || saveData[1560 + tie * 2 + 1] == saveData[40]) && (saveData[1576 + tie * 2] == needed || saveData[1576 + tie * 2 + 1] == needed)) {
               playerTieDecided = true;
               playerAdvanced = saveData[1576 + tie * 2] == needed && saveData[1560 + tie * 2] == saveData[40] || saveData[1576 + tie * 2 + 1] == needed && saveData[1560 + tie * 2 + 1] == saveData[40];
               break;
            }
         }

         ++saveData[1559];
         updateTopScorers();
         boolean roundOver = true;

         for(int tie = 0; tie < saveData[1558]; ++tie) {
            int needed = winsNeeded();
            if (saveData[1576 + tie * 2] < needed && saveData[1576 + tie * 2 + 1] < needed) {
               roundOver = false;
               break;
            }
         }

         // The player's elimination ends the round at once, even with other ties still open.
         if (playerTieDecided && !playerAdvanced) {
            roundOver = true;
         }

         if (roundOver) {
            // This reduces to: set when the player is out (16), or when the player won the only
            // tie of the round (32). A player advancing from a round of two or more ties leaves it
            // untouched.
            if ((saveData[1558] <= 1 || !playerAdvanced) && (saveData[1558] == 1 || !playerAdvanced)) {
               saveData[1663] = (byte)(!playerAdvanced ? 16 : 32);
            }

            // This marks the round as finished. setupKnockoutRound clears it.
            saveData[1662] = 1;
         }
      } else {
         playLeagueRound(playerMatchPlayed, true);
         if (playerMatchPlayed) {
            if (bonusCount2 == -1) {
               accumulateStats(1, 2, true);
               accumulateStats(12, 13, true);
               accumulateStats(20, 21, true);
               accumulateStats(31, 32, true);
               bonusCount2 = pickScorer();
            }

            // This falls back to player 0 when pickScorer gave no scorer.
            if (bonusCount2 == -1) {
               bonusCount2 = 0;
            }

            int scorerIndex = bonusCount2 % 10;
            putShort(saveData, 1098 + saveData[40] * 2, scores[0]);
            putShort(saveData, 1098 + opponent * 2, scores[19]);
            int scorer;
            if (scores[0] > scores[19]) {
               scorer = scorerIndex + saveData[40] * 10;
               putShort(saveData, 1038 + saveData[40] * 2, scorer);
            } else {
               scorer = scorerIndex + opponent * 10;
               putShort(saveData, 1038 + opponent * 2, scorer);
            }

            if (flagSwap) {
               recordResult(saveData[40], opponent, scores[0] > scores[19], scorer);
            } else {
               recordResult(opponent, saveData[40], scores[19] > scores[0], scorer);
            }
         }

         // The check runs before the 1→2 step, so a 1 reached in this call moves straight to 2.
         if (saveData[47] == 0) {
            checkLeagueFinished();
         }

         if (saveData[47] == 1) {
            saveData[47] = 2;
         }

         sortGroupsAndSeed();
         updateTopScorers();
      }

      saveGame(true);
   }

   /**
    * Pairs teams for a knockout round of the given number of ties and resets the leg state.
    */
   private static void setupKnockoutRound(int ties) {
      saveData[1558] = (byte)ties;
      if (saveData[42] == 1) {
         if (saveData[1558] == 8) {
            for(int i = 0; i < 4; ++i) {
               saveData[1560 + i * 2] = saveData[1518 + i];
               // Within each half, seed i meets seed 7−i (1518 vs 1525, 1521 vs 1522). Ties 0–3
               // come from the first half and ties 4–7 from the second.
               saveData[1560 + i * 2 + 1] = saveData[1525 - i];
               saveData[1568 + i * 2] = saveData[1533 + i];
               saveData[1568 + i * 2 + 1] = saveData[1540 - i];
            }
         } else {
            // each slot takes the winner of the previous round's tie
            if (saveData[1558] == 4) {
               // Each target byte is written only after every slot it needs has been read (1566
               // feeds 1561 before it is overwritten), so reordering these lines loses a winner.
               // Tie 0 meets tie 3 and tie 1 meets tie 2 in each half; equal win counts go to the
               // second side.
               saveData[1560] = saveData[saveData[1576] > saveData[1577] ? 1560 : 1561];
               saveData[1561] = saveData[saveData[1582] > saveData[1583] ? 1566 : 1567];
               saveData[1562] = saveData[saveData[1578] > saveData[1579] ? 1562 : 1563];
               saveData[1563] = saveData[saveData[1580] > saveData[1581] ? 1564 : 1565];
               saveData[1564] = saveData[saveData[1584] > saveData[1585] ? 1568 : 1569];
               saveData[1565] = saveData[saveData[1590] > saveData[1591] ? 1574 : 1575];
               saveData[1566] = saveData[saveData[1586] > saveData[1587] ? 1570 : 1571];
               saveData[1567] = saveData[saveData[1588] > saveData[1589] ? 1572 : 1573];
            }

            if (saveData[1558] == 2) {
               saveData[1560] = saveData[saveData[1576] > saveData[1577] ? 1560 : 1561];
               saveData[1561] = saveData[saveData[1578] > saveData[1579] ? 1562 : 1563];
               saveData[1562] = saveData[saveData[1580] > saveData[1581] ? 1564 : 1565];
               saveData[1563] = saveData[saveData[1582] > saveData[1583] ? 1566 : 1567];
            }

            if (saveData[1558] == 1) {
               // The final's two sides are placed in random order.
               if (Entity.randomInt(0, 2) == 0) {
                  saveData[1560] = saveData[saveData[1576] > saveData[1577] ? 1560 : 1561];
                  saveData[1561] = saveData[saveData[1578] > saveData[1579] ? 1562 : 1563];
               } else {
                  saveData[1561] = saveData[saveData[1576] > saveData[1577] ? 1560 : 1561];
                  saveData[1560] = saveData[saveData[1578] > saveData[1579] ? 1562 : 1563];
               }
            }
         }
      } else if (saveData[1558] == 8) {
         // When saveData[42] is not 1, an eight-tie request becomes a single final between the
         // half leaders at 1518 and 1533.
         if (Entity.randomInt(0, 2) == 0) {
            saveData[1560] = saveData[1518];
            saveData[1561] = saveData[1533];
         } else {
            saveData[1561] = saveData[1518];
            saveData[1560] = saveData[1533];
         }

         saveData[1558] = 1;
      }

      saveData[1559] = 0;
      saveData[1662] = 0;

      // This clears everything from the end of the team slots in use through 1663: wins, scores,
      // scorers, the outcome byte and stale team ids. With 4 ties it starts at 1568.
      for(int i = 1560 + saveData[1558] * 2; i < 1664; ++i) {
         saveData[i] = 0;
      }

      saveGame(true);
   }

   // Decides from the leg number which side of a tie plays at home.
   private static boolean isHomeFirst(byte leg, int slot) {
      boolean home = false;
      // Legs 0, 1, 4 and 6 go to the even slot and legs 2, 3 and 5 to the other. An odd slot
      // reverses this.
      if (leg < 2 || leg == 4 || leg == 6) {
         home = true;
      }

      if (slot % 2 == 1) {
         home = !home;
      }

      return home;
   }

   // Wins a side needs to take a knockout tie.
   private static int winsNeeded() {
      return 4;
   }

   private static void updateMenu2() {
      beginLayout(27, true);
      drawBackground(graphics, 0, 0, 176, 204);
      setElementTextId(43 + cursor2, 27, 6, false);
      if (exitRequested) {
         return;
      }

      if (nextScreen == 7) {
         cursor2 = 0;
         cursorRow = 0;
         cursorTarget = -1;
         cursorY = saveData[1663] == 32 || saveData[1663] == 16 ? 25 : 84;
         cursorMaxY = cursorY + 15;
         handleSubScreen(nextScreen);
         return;
      } else {
         if (saveData[1559] == 0) {
            sprites[11].draw(graphics, 62, 89, 165, 0, 0, 0, 0, 0);
         }

         sprites[11].draw(graphics, 64, 89, 165, 0, 0, 0, 0, 0);
         nextScreen = cursor2;
         if (cursor2 == 1) {
            nextScreen = 8;
         } else if (cursor2 == 2) {
            nextScreen = 9;
         }

         if (handleSubScreen(nextScreen)) {
            return;
         } else {
            setElementText(cursor2 == 2 ? stringTable[282] : stringTable[276 + cursor2], 27, 18, false);
            setElementText(null, 27, 19, false);
            setElementText(null, 27, 20, false);
            placeElement(-1, -1, 27, 24);
            placeElement(-1, -1, 27, 23);
            if (wasPressed(2105360)) {
               cursorTarget = -1;
               if (cursor2 == 0) {
                  // Once the round is finished, confirming entry 0 jumps to screen 7 instead of
                  // starting the animation.
                  if (saveData[1662] == 1) {
                     cursor2 = 0;
                     cursorRow = 0;
                     cursorTarget = -1;
                     cursorY = saveData[1663] != 32 && saveData[1663] != 16 ? 84 : 4;
                     cursorMaxY = cursorY + 15;
                     nextScreen = 7;
                     return;
                  }

                  animSteps = 1;
                  animOffset = -60;
               }

               cursorRow = 0;
               if (cursor2 == 1 || cursor2 == 2) {
                  openSubMenu(cursor2);
               }

               Effects.trigger(10);
            } else if (wasPressed(4100)) {
               // Moving up wraps through six entries, skips entry 1 while the leg counter is 0,
               // and turns 3 into 2, so entry 3 is never reached. The downward branch mirrors
               // this, turning 3 into 4.
               cursor2 = (cursor2 + 5) % 6;
               if (cursor2 == 1 && saveData[1559] == 0) {
                  cursor2 = (cursor2 + 5) % 6;
               }

               if (cursor2 == 3) {
                  cursor2 = 2;
               }
            } else if (wasPressed(16392)) {
               cursor2 = (cursor2 + 1) % 6;
               if (cursor2 == 1 && saveData[1559] == 0) {
                  cursor2 = (cursor2 + 1) % 6;
               }

               if (cursor2 == 3) {
                  cursor2 = 4;
               }
            } else if (wasPressed(1048576)) {
               exitRequested = true;
               clearInput();
            }

         }
      }
   }
}
