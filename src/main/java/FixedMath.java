/**
 * Integer-only math helpers: a linear congruential random generator, table-based sine, cosine and
 * arctangent in whole degrees, a table-seeded integer square root, fast octagonal distance
 * estimates and channel-wise color averaging. initTables builds the three tables once. sqrt builds
 * them on demand, but sin, cos and atan2 read the tables directly, so initTables or sqrt must run
 * before them.
 */
public final class FixedMath {
  private static int                randomSeed = (int) System.currentTimeMillis();
  private static int[]              sinTable   = null;
  private static short[]            sqrtTable  = null;
  private static boolean            fmathReady = false;
  private static int[]              atanTable;

  public static final int nextRandom (int limit) {
    // Seed advances by a multiply-add modulo 2^32; the low 16 bits times limit, shifted down 16,
    // fall in [0, limit) for a non-negative limit, e.g. limit 10 with low bits 0x8000 gives 5.
    randomSeed = -1644122275 * randomSeed - 1644122275;
    return limit * (randomSeed & 0xFFFF) >>> 16;
  }
  public static final int distance (int dx, int dy) {
    // Both components are halved together until each fits in 15 bits, so dx*dx + dy*dy stays below
    // 2^31; the root is shifted back up once per halving, trading low bits for range.
    int turns = 0;
    for (; dx > 32767 || dx < -32767; turns++) {
      dx >>= 1;
      dy >>= 1;
    }

    for (; dy > 32767 || dy < -32767; turns++) {
      dx >>= 1;
      dy >>= 1;
    }

    return sqrt(dx * dx + dy * dy) << turns;
  }
  public static final int approxLength (int a, int b) {
    if (a < 0) {
      a = -a;
    }

    if (b < 0) {
      b = -b;
    }

    int c;
    if (a < b) {
      c = a;
      a = b;
    } else {
      c = b;
    }

    // Octagonal estimate of max*248/256 + min*96/256, written with shifts (256−8 and 128−32); for
    // a = 3 and b = 4 it gives (992 + 288) >> 8 = 5.
    return (a << 8) - (a << 3) + (c << 7) - (c << 5) >> 8;
  }
  public static final int approxDistance (int x1, int y1, int x2, int y2) {
    int dx = x1 - x2;
    int dy = y1 - y2;

    if (dx < 0) {
      dx = -dx;
    }

    if (dy < 0) {
      dy = -dy;
    }

    int a;
    if (dx < dy) {
      a = dx;
      dx = dy;
    } else {
      a = dy;
    }

    // Uses the approxLength estimate on the coordinate differences.
    return (dx << 8) - (dx << 3) + (a << 7) - (a << 5) >> 8;
  }
  public static final int absDiff (int a, int b) {
    a -= b;
    return a < 0 ? -a : a;
  }
  public static void initTables () {
    if (fmathReady) {
      return;
    }

    int sn = 0;
    // Sine and cosine start at 0 and 1.0 in 15-bit fixed point, and each step rotates the pair by
    // one degree; cosine is updated first from the old sine, which keeps the pair near the unit
    // circle over 360 steps.
    int cs = 1 << 15;
    // one degree (pi/180) in 15 bit fixed point
    long s = (32768 * 31416L << 1) / 3600000L;
    sinTable = new int[360];

    for (int i = 0; i < 360; i++) {
      sinTable[i] = sn;
      cs -= sn * s >> 15;
      sn += cs * s >> 15;
    }

    for (int i = 0; i < 360; i++) {
      // Shifting by 7 rescales the values so that 1.0 is about 256.
      sinTable[i] = sinTable[i] >> 7;
    }

    {
      int l = -1;
      atanTable = new int[65];
      //0-45 degrees for angle=tan(opp/adj) (* 8 bit precision)
      for (int i = 0; i <= 45; i++) {
        // idx is tan(i) scaled so 64 stands for 1.0; the indexes between the previous idx and this
        // one are filled with i, so each index 0..64 maps to the smallest degree whose scaled
        // tangent reaches it.
        int idx = (1 << 14) * sin(i) / sin(i + 90) >> 8;
        atanTable[idx] = i;
        for (int j = idx - 1; j > l; j--) {
          atanTable[j] = i;
        }
        l = idx;
      }
      atanTable[atanTable.length - 1] = 45;
    }
    {
      if (sqrtTable == null) {
        sqrtTable = new short[256];

        // square roots of (i << 8), found bit by bit
        for (int i = 0; i < 256; i++) {
          int n = i << 8;
          int v = 0;
          // Tries each bit from 256 downward and keeps it while the square stays within n, giving
          // floor(sqrt(i*256)), i.e. 16·sqrt(i); for i = 4, n = 1024 and v = 32.
          for (int j = 256; j != 0; j >>= 1) {
            int nv = v ^ j;

            if (nv * nv <= n) {
              v = nv;
            }
          }

          sqrtTable[i] = (short) v;
        }
      }
    }
    fmathReady = true;
  }
  public static int sin (int degree) {
    int deg = degree % 360;
    // Java's % keeps the sign, so negative angles use sin(−x) = −sin(x); −30 reads −sinTable[30].
    return deg < 0 ? -sinTable[-deg] : sinTable[deg];
  }
  public static int cos (int degree) {
    return sin(degree + 90);
  }
  public static int atan2 (int opp, int adj) {

    // Both arguments are halved together until each is within ±131070, so shifting by 14 below
    // stays inside an int; halving both keeps their ratio.
    while (opp > (1 << 15) * 4 - 2 || opp < -((1 << 15) * 4 - 2)) {
      opp >>= 1;
      adj >>= 1;
      // overflow...
    }

    while (adj > (1 << 15) * 4 - 2 || adj < -((1 << 15) * 4 - 2)) {
      opp >>= 1;
      adj >>= 1;
    }

    // Angle 0 lies along +opp and 90 along +adj. The smaller magnitude over the larger, times 2^14
    // and shifted down 8, indexes atanTable (0..64), and each branch folds that octant into place;
    // opp = adj = 100 gives index 64, so 45.
    if (opp > 0) {
      if (adj > 0) {
        if (opp >= adj) {
          return atanTable[(adj << 14) / opp >> 8]; //0->45
        }
        return 90 - atanTable[(opp << 14) / adj >> 8]; //45->90
      } else if (adj < 0) {
        if (opp >= -adj) {
          return 360 - atanTable[(-adj << 14) / opp >> 8]; //315->360
        }
        return 270 + atanTable[(opp << 14) / -adj >> 8]; //270->315
      } else {
        return 0;
      }
    } else if (opp < 0) {
      if (adj > 0) {
        if (-opp >= adj) {
          return 180 - atanTable[(adj << 14) / -opp >> 8]; //135->180
        }
        return 90 + atanTable[(-opp << 14) / adj >> 8]; //90->135
      } else if (adj < 0) {
        if (opp < adj) {
          return 180 + atanTable[(adj << 14) / opp >> 8]; //180->225
        }
        return 270 - atanTable[(opp << 14) / adj >> 8]; //225->270
      } else {
        return 180;
      }
    } else {
      if (adj > 0) {
        return 90;
      } else if (adj < 0) {
        return 270;
      } else {
        return 0;
      }
    }
  }
  /**
   * Gives the shorter way round for angles within one turn of each other: 350 and 10 differ by
   * 340, which folds to 20.
   */
  public static int angleDiff (int a, int b) {
    a -= b;
    if (a < 0) {
      a = -a;
    }
    if (a > 180) {
      return 360 - a;
    } else {
      return a;
    }
  }
  /**
   * Negative input returns 1. Values below 256 read the table directly (16·sqrt(i) shifted down
   * 4). Larger values take an entry from their top bits as a first guess, refine it with one or
   * two Newton steps, and then lower a result that is one too high.
   */
  public static final int sqrt (int a) {
    if (a < 0) {
      return 1;
    }

    if (sqrtTable == null) {
      initTables();
    }

    short[] st = sqrtTable;
    int t;

    if (a >= 0x10000) {
      if (a >= 0x1000000) {
        if (a >= 0x10000000) {
          if (a >= 0x40000000) {
            t = st[a >> 24] << 8;
          } else {
            t = st[a >> 22] << 7;
          }
        } else if (a >= 0x4000000) {
          t = st[a >> 20] << 6;
        } else {
          t = st[a >> 18] << 5;
        }
        t = (t + 1 + a / t) >> 1;
        t = (t + 1 + a / t) >> 1;

        if (t * t > a) {
          --t;
        }
      } else {
        if (a >= 0x100000) {
          if (a >= 0x400000) {
            t = st[a >> 16] << 4;
          } else {
            t = st[a >> 14] << 3;
          }
        } else if (a >= 0x40000) {
          // For a = 1000000: the guess is st[244] << 2 = 249·4 = 996, one Newton step gives (997 +
          // 1004) >> 1 = 1000, and 1000² does not exceed a.
          t = st[a >> 12] << 2;
        } else {
          t = st[a >> 10] << 1;
        }
        t = (t + 1 + a / t) >> 1;

        if (t * t > a) {
          --t;
        }
      }
    } else {
      if (a >= 0x100) {
        if (a >= 0x1000) {
          if (a >= 0x4000) {
            t = st[a >> 8] + 1;
          } else {
            t = (st[a >> 6] >> 1) + 1;
          }
        } else {
          if (a >= 0x400) {
            t = (st[a >> 4] >> 2) + 1;
          } else {
            t = (st[a >> 2] >> 3) + 1;
          }
        }

        if (t * t > a) {
          --t;
        }
      } else {
        t = st[a] >> 4;
      }
    }
    return t;
  }
  /**
   * Averages red, green and blue separately; no alpha term is added back, so the result's top byte
   * is 0.
   */
  public static int averageColor (int c, int k) {
    return (((((c >> 16) & 0xff) + ((k >> 16) & 0xff)) >> 1) << 16)
        + (((((c >> 8) & 0xff) + ((k >> 8) & 0xff)) >> 1) << 8)
            + (((c & 0xff) + (k & 0xff)) >> 1);
  }
}
