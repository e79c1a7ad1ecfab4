import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
  public static final int[] dataTable;
  public static GloftKBPB midlet;
  public static long startTime;
  public static int gameState;
  public static int subState;
  public static int stateTimer;
  public static int frameCounter;
  public static int menuIndex;
  static int imageHeight;
  static int cameraX;
  static int cameraY;
  static int offsetX2;
  static int offsetY;
  static Unit[] players;
  static Board board;
  static short[] scores;
  public static int menuSelection;
  public static int difficulty2;
  static final int[] offsetTable;
  static int gameMode;
  public static short[] savedPositions;
  public static boolean recording;
  public static int recordIndex;
  public static boolean autoPlay;
  public static int replayIndex;
  public static int activeUnit;
  public static long deadline;
  public static boolean attackMode;
  public static boolean facingRight;
  public static boolean countdownActive;
  public static int attackCooldown;
  public static int attackerIndex;
  public static int stepCount;
  public static int stageCode;
  public static long elapsed;
  public static byte[] cooldownFlags;
  public static long nextSpawnTime;
  public static int currentCell;
  static final int[] cellCoords;
  static byte[] cellOccupant;
  static final byte[] defaultBuffer;
  static byte[][] cellCountsA;
  static byte[][] cellCountsB;
  static final byte[] cellTable;
  static final byte[] layoutOffsets;
  static int formationX;
  static int formationY;
  static int formationSideA;
  static int formationSideB;
  static int flagBits;
  static int enemyMask;
  public static boolean zoomedCamera;
  public static int animPhase;
  static boolean autoScroll;
  static int mapHeight;
  static int lastTileX;
  static int lastTileY;
  static int lastTileRight;
  static int lastTileBottom;
  public static short screenWidth;
  public static short screenHeight;
  static short bufferRows;
  public static boolean drawingBars;
  static int bufferHeight;

  // Returns an event code (0-3) when something must be handled, -1 otherwise.
  private static int checkState() {
    // elapsed is the time since the previous call, because deadline is reset to startTime on every
    // path through this method.
    elapsed=0;
    if(attackMode) {
      elapsed = startTime - deadline;
      // Read before nextSpawnTime is reduced so that secondChanged can detect when the shown
      // seconds value ticks over.
      int prevSecond = getClockPart(1);
      nextSpawnTime -= elapsed;

      boolean secondChanged = false;
      // In modes sharing a low bit with 7, an expired timer only forces a default action and
      // returns; no event codes are checked on that call.
      if(nextSpawnTime <= 0 && (gameMode&7) != 0) {
        if(!board.isHeld(36)) {
          selectDefault();
        }
        nextSpawnTime = 0;
        deadline = startTime;
        return -1;
      }
      if(nextSpawnTime <= 0 && gameMode == 8) {
        nextSpawnTime = 0;
        attackMode = false;
        stageCode = 9;
        stepCount = 0;
      } else {
        int newSecond = getClockPart(1);
        if(newSecond != prevSecond) {
          secondChanged = true;
        }
      }
      deadline = startTime;

      // The event checks run in fixed priority: 3, then 2, then 1, then 0. Only the first match is
      // reported on a call.
      if(gameMode <= 4) {
        if(!facingRight) {
          if(board.hasSelection()) {
            facingRight = players[board.activeIndex].facingLeft
              ? players[board.activeIndex].posX > 59392
              : players[board.activeIndex].posX < 59392;
          }
        } else if(cooldownFlags[3] == 0 && board.hasSelection()
            && (players[board.activeIndex].facingLeft
              ? players[board.activeIndex].posX < 57344
              : players[board.activeIndex].posX > 61440) ) {
          attackerIndex = board.activeIndex;
          return 3;
        }
        if(countdownActive) {
          if(secondChanged) {
            // attackCooldown drops once per change in the displayed seconds, not once per call.
            attackCooldown--;
          }
          if(attackCooldown <= 0) {
            if(cooldownFlags[2] == 1 || board.isHeld(4))
            {
              attackCooldown = 0;
            } else {
              attackCooldown = 0;
              attackerIndex = board.activeIndex;
              return 2;
            }
          } else if(attackCooldown <= 16 && !facingRight
                    && board.hasSelection() && cooldownFlags[1] == 0) {
            attackerIndex = board.activeIndex;
            return 1;
          }
          // Code 0 reports the lowest-indexed unit with a negative cooldown.
          for(int i=0; i<10; i++) {
            if(players[i].cooldown < 0) {
              attackerIndex = i;
              return 0;
            }
          }
        }
      }
    } else {
      deadline = startTime;
    }
    return -1;
  }

  private static int getClockPart(int part) {
    // Rounds up, so any remainder counts as a whole unit. For example, 4001 gives 3, and 4000
    // gives 2. Part 0 returns whole 60s, and any other part returns the remainder.
    int totalSeconds = (int)nextSpawnTime / 2000;
    if(nextSpawnTime % 2000 != 0) {
      totalSeconds++;
    }
    if(part == 0) {
      return totalSeconds / 60;
    }
    return totalSeconds % 60;
  }

  public static void selectDefault() {
    menuIndex = 80;
    int action;
    int cost;
    if(difficulty2 >= 3 && scores[0] != scores[19]) {
      action = 0;
      cost = 27;
    } else {
      action = board.bonusTurns;
      cost = 32;
    }
    applyAction(action, cost);
  }

  private static void rebuildSlotCounts() {
    // Both tables are rebuilt from zero on every call. Row 32 of cellCountsA holds units in the
    // centre band. Column 0 is for units whose savedX is true, and column 1 is for the rest.
    cellCountsA = new byte[33][2];
    cellCountsB = new byte[13][2];
    for(int slot = 0; slot <= 9; slot++) {
      if(gameMode == 2 || gameMode == 1 || gameMode == 4
          || (gameMode == 16 && (slot == 0 || slot == 5))
          || ((gameMode == 8 || gameMode == 64) && slot == 0)
          || (gameMode == 32 && (slot == 0 || slot == 1 || slot == 5 || slot ==6)) ) {
        players[slot].homeCell = getZoneIndex(players[slot].posX, players[slot].posY);
        cellCountsA[players[slot].homeCell][players[slot].savedX ? 0 : 1]++;
      }
    }
    for(int cell = 0; cell <= 31; cell++) {
      if(cellOccupant[cell] != -1) {
        cellCountsB[getCellRow(cell)][cellOccupant[cell] <= 4 ? 0 : 1]++;
      }
    }

    int layoutMode;
    if((players[0].statValues & 0x7fff0000) != 0) {
      layoutMode = flagBits;
    } else {
      layoutMode = enemyMask;
    }
    if((layoutMode & 4) == 0 && attackMode) {
      int lineup;
      // The zone is folded into 0..15 so both halves share the lineup choice. Zone 32 falls
      // through to lineup 0.
      int zone = getZoneIndex(board.posX, board.posY);
      if(zone >= 16 && zone <= 31) {
        zone -= 16;
      }
      if(zone == 6 || zone == 7 || zone == 0 || zone == 3) {
        lineup = 1;
      } else if(zone == 2 || zone == 5 || zone == 14 || zone == 15) {
        lineup = 2;
      } else {
        lineup = 0;
      }
      if((players[0].statValues & 0x7fff0000) != 0) {
        // The formation value is group*3+lineup. Only the lineup part changes, for example 7 with
        // lineup 2 becomes 8. Returning early when it already matches avoids re-running
        // setLayout(6).
        if(formationSideA % 3 == lineup) {
          return;
        }
        formationSideA = formationSideA/3*3 + lineup;
      } else {
        if(formationSideB % 3 == lineup) {
          return;
        }
        formationSideB = formationSideB/3*3 + lineup;
      }
      setLayout(6);
    }
  }

  // Positions past the centre line are mirrored and mapped to zones 16..31; the centre band is zone 32.
  private static int getZoneIndex(int value, int phase) {
    boolean mirrored = false;
    // The centre band is tested before mirroring, so these values never reach the half-field
    // zones.
    if(value >= 46784 && value <= 72000) {
      return 32;
    }
    // Mirrors around 59392. For example, 80000 becomes 38784 and then gets 16 added to its zone.
    if(value >= 59392) {
      mirrored = true;
      value = 59392 - (value - 59392);
    }
    int zoneIndex;
    if(phase <= 28448) {
      zoneIndex = (value <= 27872) ? 6 : 7;
    } else if(phase <= 32968) {
      if(value <= 16840) {
        zoneIndex = 0;
      } else if(value <= 27872) {
        zoneIndex = 3;
      } else if(value <= 38904) {
        zoneIndex = 8;
      } else {
        zoneIndex = 9;
      }
    } else if(phase <= 42008) {
      if(value <= 16840) {
        zoneIndex = 1;
      } else if(value <= 27872) {
        zoneIndex = 4;
      } else if(value <= 38904) {
        zoneIndex = 10;
      } else {
        zoneIndex = 11;
      }
    } else if(phase <= 48336) {
      if(value <= 16840) {
        zoneIndex = 2;
      } else if(value <= 27872) {
        zoneIndex = 5;
      } else if(value <= 38904) {
        zoneIndex = 12;
      } else {
        zoneIndex = 13;
      }
    } else {
      zoneIndex = (value <= 27872) ? 14 : 15;
    }
    if(mirrored) {
      zoneIndex += 16;
    }
    return zoneIndex;
  }

  public static int getCellCol(int index) {
    if(index >= 16) {
      index -= 16;
    }
    // cellTable holds 3 bytes per cell. Cells 16..31 reuse the entries for 0..15.
    return cellTable[index * 3];
  }

  public static int getCellRow(int index) {
    if(index == 32) {
      return 6;
    }
    if(index >= 16) {
      // The mirrored half uses the same row data shifted down by 7. The centre cell 32 sits on row
      // 6 between the two halves.
      return cellTable[(index - 16) * 3 + 1] + 7;
    }
    return cellTable[index * 3 + 1];
  }

  private static void setLayout(int mode) {
    switch(mode) {
      case 0:
        // The occupant table is cleared from defaultBuffer before any unit claims a cell. Links
        // are reset before placing units, and follow-up links are set afterwards.
        System.arraycopy(defaultBuffer, 0, cellOccupant, 0, 33);
        resetUnitLinks(100);
        layoutUnits(0);
        resetUnitLinks(3);
        return;
      case 2:
        System.arraycopy(defaultBuffer, 0, cellOccupant, 0, 33);
        resetUnitLinks(100);
        layoutUnits(12);
        resetUnitLinks(3);
        return;
      case 3:
        System.arraycopy(defaultBuffer, 0, cellOccupant, 0, 33);
        resetUnitLinks(100);
        layoutUnits(0);
        resetUnitLinks(3);
        return;
      case 4:
        for(int i = 0; i<10; i++) {
          int cell;
          if((players[i].statValues & 0xFFFF) != 0) {
            int offset = players[i].facingLeft ? 16 : 0;
            cell = layoutOffsets[60 + players[i].slot] + offset;
            // Offsets here can reach past 31 once the 16 is added. For example, 20+16 becomes 4.
            if(cell > 31) {
              cell -= 32;
            }
          } else {
            int offset = players[i].facingLeft ? 0 : 16;
            cell = layoutOffsets[15 + players[i].slot] + offset;
          }
          players[i].targetX = cellCoords[cell << 1];
          players[i].targetY = cellCoords[(cell << 1) + 1];
        }
        return;
      case 5:
        // Steps to the next group and wraps back by 9, which keeps the lineup remainder. For
        // example, 10 becomes 13 and then 4.
        formationSideA += 3;
        if(formationSideA > 11) {
          formationSideA -= 9;
        }
        setLayout(6);
        return;
      case 6:
        resetUnitLinks(3);
        return;
      case 7:
        // Cycles through 0, 1, 2.
        formationX = (formationX + 1) % 3;
        System.arraycopy(defaultBuffer, 0, cellOccupant, 0, 33);
        layoutUnits(1);
        return;
      default:
        return;
    }
  }

  public static void placeUnit(int unit, boolean useZone) {
    currentCell = useZone ? getZoneIndex(players[unit].posX, players[unit].posY) : players[unit].homeCell;
    // Any other unit in the target cell is evicted first.
    if(cellOccupant[currentCell] != unit && cellOccupant[currentCell] != -1) {
      players[cellOccupant[currentCell]].leaveCell();
    }
    if(players[unit].cell != -1) {
      cellOccupant[players[unit].cell] = -1;
    }
    // The new occupant is written last, so clearing the old cell or the home cell cannot erase it
    // when they are the same cell.
    cellOccupant[players[unit].homeCell] = -1;
    cellOccupant[currentCell] = (byte) unit;
    players[unit].cell = currentCell;
  }

  private static void layoutUnits(int mode) {
    int cell;
    if(mode == 0) {
      int baseFormation;
      if((players[0].statValues & 0xFFFF) != 0) {
        baseFormation = formationX;
      } else {
        baseFormation = formationY;
      }
      for(int u = 0; u < 10; u++) {
        if((players[u].statValues & 0xFFFF) == 0 || players[u].statValues == 2) {
          players[u].cell = -1;
        } else {
          int ofs = players[u].facingLeft ? 16 : 0;
          cell = layoutOffsets[baseFormation * 5 + players[u].slot] + ofs;
          players[u].cell = cell;
          cellOccupant[cell] = (byte) u;
          moveUnit(u, -10, 10, -5, 5);
        }
      }
    } else if(mode == 1) {
      // Only units 0..4 are placed. The active unit keeps its home cell.
      int formation = formationX;
      int ofs = players[activeUnit].facingLeft ? 16 : 0;
      int homeCell = players[activeUnit].homeCell;
      int leaderCell = layoutOffsets[formation * 5 + players[activeUnit].slot] + ofs;
      cellOccupant[homeCell] = (byte) activeUnit;
      for(int u = 0; u <= 4; u++) {
        if((players[u].statValues & 0xFFFF) == 0 || u == activeUnit) {
          continue;
        }
        cell = layoutOffsets[formation * 5 + players[u].slot] + ofs;
        // A teammate whose formation cell is the leader's home cell takes the leader's formation
        // cell instead.
        if(cell != homeCell) {
          players[u].cell = cell;
        } else {
          cell = leaderCell;
        }
        cellOccupant[cell] = (byte) u;
        moveUnit(u, -10, 10, -5, 5);
      }
    } else if(mode == 12) {
      for(int u = 0; u < 10; u++) {
        if((players[u].statValues & 0xFFFF) != 0) {
          int ofs = players[u].facingLeft ? 16 : 0;
          // mode*5 is 60, the same offsets block that setLayout case 4 uses.
          cell = layoutOffsets[mode * 5 + players[u].slot] + ofs;
          if(cell > 31) {
            cell -= 32;
          }
          players[u].cell = cell;
          cellOccupant[cell] = (byte) u;
          moveUnit(u, -10, 10, -5, 5);
        } else {
          players[u].cell = -1;
        }
      }
    }
  }

  private static void resetUnitLinks(int mode) {
    int u;
    if(mode == 100) {
      for(u = 0; u < 10; u++) {
        if((players[u].statValues & 0x7fff0000) != 0) {
          players[u].linkFront = -1;
          players[u].linkLead = -1;
          players[u].linkRear = -1;
          // Pairs each unit with its counterpart on the other side, for example 0 with 5 and 3
          // with 8.
          players[u].linkPartner = u >= 5 ? u - 5 : u + 5;
        } else {
          players[u].linkFront = -1;
          players[u].linkPartner = -1;
          players[u].linkLead = -1;
          players[u].linkRear = -1;
        }
      }
    } else if(mode == 3) {
      int formation;
      if((players[0].statValues & 0x7fff0000) != 0) {
        formation = formationSideA;
      } else {
        formation = formationSideB;
      }
      for(u = 0; u < 10; u++) {
        if((players[u].statValues & 0x7fff0000) != 0) {
          int ofs = players[u].facingLeft ? 0 : 16;
          int cell = layoutOffsets[formation * 5 + players[u].slot] + ofs;
          // Cells past 32 are clamped to the centre cell.
          if(cell > 32) {
            cell = 32;
          }
          players[u].cell = cell;
          moveUnit(u, -10, 10, -5, 5);
        }
      }
    }
  }

  public static void moveUnit(int unit, int x1, int y1, int x2, int y2) {
    int sign = players[unit].facingLeft ? 1 : -1;
    players[unit].moved = false;
    // Shifted by 8 to match the 8 fractional bits that positions carry, as updateCamera's >>8
    // shows.
    int fx = Entity.toFixed(x1, y1) << 8;
    int fy = Entity.toFixed(x2, y2) << 8;
    // A unit follows its lead first, then its cell, then its partner. With none of these set, it
    // keeps its target and moved stays false.
    if(players[unit].linkLead != -1) {
      players[unit].targetX = players[players[unit].linkLead].posX - sign * fx;
      players[unit].targetY = players[players[unit].linkLead].posY + fy;
    } else if(players[unit].cell != -1) {
      players[unit].targetX = fx * sign + cellCoords[players[unit].cell << 1];
      players[unit].targetY = fy + cellCoords[(players[unit].cell << 1) + 1];
    } else if(players[unit].linkPartner != -1) {
      players[unit].targetX = players[players[unit].linkPartner].posX - sign * fx;
      players[unit].targetY = players[players[unit].linkPartner].posY + fy;
    } else {
      return;
    }
    players[unit].applyMove();
  }

  public static int findTarget(int unit, boolean allowFallback) {
    // An existing pick on the same side takes precedence over all scoring.
    if(Unit.pickIndex >= 0 && players[Unit.pickIndex].savedX == players[unit].savedX) {
      return Unit.pickIndex;
    }
    if(gameMode == 32) {
      // Units 0 and 1 target each other. Other units map to 11-unit, for example 5 to 6.
      if(unit <=1) {
        return 1 - unit;
      }
      return 11 - unit;
    }
    int best = -1;
    int bestScore = 0;
    int lastIdx = 0;
    int blocked = 0;
    int from = players[unit].savedX ? 0 : 5;
    int to = players[unit].savedX ? 4 : 9;
    int[] dist = new int[5];
    int[] votes = new int[5];

    for(int j = from; j <= to; j++) {
      dist[players[unit].savedX ? j : j - 5] = Entity.distance(
        players[unit].posX, players[unit].posY, players[j].posX, players[j].posY);
    }
    // Each pair gives one vote to the nearer unit, and a tie goes to the later one. The unit's own
    // entry has distance 0, so it usually collects the most votes.
    for(int p = 0; p < 4; p++) {
      for(int q = p + 1; q < 5; q++) {
        if(dist[p] >= dist[q]) {
          votes[q]++;
        } else {
          votes[p]++;
        }
      }
    }
    for(int o = from; o <= to; o++) {
      if(o != unit) {
        lastIdx = o;
        if(!sideMatches(players[unit].facingLeft, players[unit].posX > 59392)
            || !sideMatches(players[unit].facingLeft, players[o].posX >= players[unit].posX)) {
          if(sideMatches(players[unit].facingLeft, players[unit].posX < 59392)
              && sideMatches(players[o].facingLeft, players[o].posX > 59392)) {
            blocked++;
          } else {
            int score = players[o].scoreFor(votes[players[unit].savedX ? o : o - 5]);
            // bestScore starts at 0, so a candidate must score above zero to be chosen.
            if(score > bestScore) {
              bestScore = score;
              best = o;
            }
          }
        }
      }
    }
    if(best == -1 && allowFallback) {
      // If all four teammates are blocked, the unit falls back to itself. Otherwise it falls back
      // to the last teammate examined.
      best = blocked == 4 ? unit : lastIdx;
    }
    return best;
  }

  private static void updateShake() {
    // A phase of n gives n frames of shake, with offsets alternating between +2 and -2.
    if(animPhase-- > 0) {
      offsetX2 = offsetX2 >= 0 ? -2 : 2;
      offsetY = offsetY >= 0 ? -2 : 2;
      return;
    }
    offsetY = 0;
    offsetX2 = 0;
  }

  public static void updateCamera(boolean instant) {
    if(autoPlay) {
      // Replays positions stored while recording was on, two shorts per index.
      cameraX=savedPositions[replayIndex<<1];
      cameraY=savedPositions[(replayIndex<<1)+1];
      return;
    }

     boolean leftFacing = players[0].facingLeft;
     int velY;
     int targetX = board.posX >> 8;
     int targetY = board.posY >> 8;
     int velX = board.velX >> 8;
     velY = 0;
     if(gameMode == 8) {
       targetX = players[0].posX >> 8;
       targetY = players[0].posY >> 8;
       velX = players[0].velX >> 8;
       velY = players[0].velY >> 8;
     } else if(board.hasSelection()) {
       targetX = players[board.activeIndex].posX >> 8;
       targetY = players[board.activeIndex].posY >> 8;
       velX = players[board.activeIndex].velX >> 8;
       velY = players[board.activeIndex].velY >> 8;
       if(players[board.activeIndex].menuLocked == 25 || players[board.activeIndex].menuLocked == 10) {
         autoScroll = false;
         velX = velX < 0 ? -4 : 4;
       } else {
         autoScroll = true;
       }
     } else if(board.isHeld(12320)) {
         autoScroll = false;
         velX = velX < 0 ? -4 : 4;
     } else {
       autoScroll = true;
     }

     int prevX = cameraX;
     int leftMargin;
     int rightMargin;
     if(leftFacing) {
       leftMargin = gameMode == 8 ? 10 : (zoomedCamera ? 30 : 141);
       rightMargin = zoomedCamera ? 35 : 146;
     } else {
       leftMargin = zoomedCamera ? 30 : 141;
       rightMargin = zoomedCamera ? 35 : 146;
     }

     // A zero velocity is treated as 4 so the camera still closes any gap.
     int absV = velX < 0 ? -velX : (velX == 0 ? 4 : velX);
     // The camera eases by absV+4 per call and snaps when that closes the gap. For example, a gap
     // of 30 with velX 6 moves it 10. The margins leave a 5-pixel window where it stays still.
     if(cameraX > targetX - leftMargin) {
        cameraX = (instant || cameraX - (targetX - leftMargin) <= absV + 4)
            ? targetX - leftMargin
            : cameraX - absV - 4;
     } else if(cameraX < targetX - rightMargin) {
       cameraX = (instant || (targetX - rightMargin - cameraX) <= absV + 4)
           ? targetX - rightMargin
           : cameraX + absV + 4;
     }

     // When stationary, cameraY is held within targetY-124..targetY-120. When moving, it follows
     // velY only toward that window.
     if(velY == 0) {
       if(cameraY > targetY - 120) {
         cameraY = targetY - 120;
       } else if(cameraY < targetY - 124) {
         cameraY = targetY - 124;
       }
     } else if(cameraY > targetY - 124 && velY < 0 || cameraY < targetY - 120 && velY > 0) {
       cameraY+=velY;
     }
     if(cameraX < 0) {
       cameraX = 0;
     } else if(cameraX > mapHeight) {
       cameraX = mapHeight;
     }
     // When autoScroll is on, the edges keep a 10-pixel inset, approached 4 pixels per call.
     if(cameraX < 10 && autoScroll) {
       cameraX = instant ? 10 : prevX + 4;
       if(cameraX > 10) {
         cameraX = 10;
       }
     } else if(cameraX > mapHeight - 10 && autoScroll) {
       cameraX = instant ? mapHeight - 10 : prevX - 4;
       if(cameraX < mapHeight - 10) {
         cameraX = mapHeight - 10;
       }
     }
     if(cameraY < 0) {
       cameraY = 0;
     } else if(cameraY > imageHeight * 8 - 204 + 24) {
         cameraY = imageHeight * 8 - 204 + 24;
     }
     if(recording) {
       // Values are stored as shorts. Coordinates outside the short range would not replay
       // correctly.
       savedPositions[recordIndex << 1] = (short) cameraX;
       savedPositions[(recordIndex << 1) + 1] = (short) cameraY;
     }
  }

  private static void redrawTiles(int px, int py) {
      // Tiles are 8 pixels. The 176-pixel view spans 22 tiles, and the 184-pixel buffer spans 23.
      int tileX = px >> 3;
      int tileRight = tileX + 22;
      int tileY = py >> 3;
      int tileBottom = tileY + bufferRows;
      // A large jump redraws the whole visible tile area.
      if(drawingBars || (lastTileX > tileX ? lastTileX - tileX : tileX - lastTileX) > 23
          || (lastTileY > tileY ? lastTileY - tileY : tileY - lastTileY) > screenHeight / 8 + 1) {
        drawingBars = false;
        lastTileX = tileX;
        lastTileY = tileY;
        lastTileRight = tileRight;
        lastTileBottom = tileBottom;
        drawTiles(tileX, tileY, tileRight, tileBottom);
      }

      int endA;
      int startA;
      // Only the newly exposed columns are drawn. After a full redraw, lastTileX already equals
      // tileX, so this step is skipped.
      if(lastTileX != tileX) {
        if(lastTileX < tileX) {
          startA = lastTileRight + 1;
          endA = tileRight;
        } else {
          startA = tileX;
          endA = lastTileX - 1;
        }
        drawTiles(startA, tileY, endA, tileBottom);
        lastTileX = tileX;
        lastTileRight = tileRight;
      }

      int endB;
      int startB;
      if(lastTileY != tileY) {
        if(lastTileY < tileY) {
          startB = lastTileBottom + 1;
          endB = tileBottom;
        } else {
          startB = tileY;
          endB = lastTileY - 1;
        }
        drawTiles(tileX, startB, tileRight, endB);
        lastTileY = tileY;
        lastTileBottom = tileBottom;
      }

      // The buffer wraps around, so the view may be split into up to four pieces.
      int x = px % 184;
      int y = py % bufferHeight;
      int rx = (px + 176) % 184;
      int ry = (py + screenHeight) % bufferHeight;
      int srcX;
      int srcY;
      int srcW;
      int srcH;
      int dstX;
      int dstY;
      // Example: px 170 gives x 170 and rx 162. The first 14 pixels come from the buffer's right
      // end, and the remaining 162 come from its start.
      if(rx > x) {
        if(ry > y) {
          srcX = x;
          srcY = y;
          srcW = 176;
          srcH = screenHeight;
          dstX = 0;
          dstY = screenWidth;
        } else {
          drawCursor(x, y, 176, screenHeight - ry, 0, screenWidth);
          srcX = x;
          srcY = 0;
          srcW = 176;
          srcH = ry;
          dstX = 0;
          dstY = screenWidth + screenHeight - ry;
        }
      } else if(ry > y) {
        drawCursor(x, y, 176 - rx, screenHeight, 0, screenWidth);
        srcX = 0;
        srcY = y;
        srcW = rx;
        srcH = screenHeight;
        dstX = 176 - rx;
        dstY = screenWidth;
      } else {
        drawCursor(x, y, 176 - rx, screenHeight - ry, 0, screenWidth);
        drawCursor(x, 0, 176 - rx, ry, 0, screenWidth + screenHeight - ry);
        drawCursor(0, y, rx, screenHeight - ry, 176 - rx, screenWidth);
        srcX = 0;
        srcY = 0;
        srcW = rx;
        srcH = ry;
        dstX = 176 - rx;
        dstY = screenWidth + screenHeight - ry;
      }
      drawCursor(srcX, srcY, srcW, srcH, dstX, dstY);
  }
}
