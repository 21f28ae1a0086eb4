/*
 * Maps a zero-based replay level, 0 to 13, to a sequence of Android drawable frame IDs, a playback
 * duration and a sound effect for a return-serve replay. The static initializer fills two parallel
 * fourteen-slot tables, one of frame arrays and one of Sfx values, so the same index selects both
 * the images and the sound for a level. getReplayDuration derives a level's length from its frame
 * count at a fixed 40 ms per frame. All three lookups index the tables directly, with no clamping
 * or default for an out-of-range level.
 */
package com.talvevia.kia.ao2014.animation;

import com.talvevia.kia.ao2014.GameOnApplication.Sfx;
import com.talvevia.kia.ao2014.R;

/**
 * Holds only static state and static methods, so no instance is needed. Every table is filled by
 * the static block, which runs when the class is initialised and so before the first call to any
 * getter.
 */
public class ReplayAnimResources {

	/**
	 * Fixed display time per frame, shared by every level. getReplayDuration multiplies frame
	 * counts by it, so changing it rescales every level's duration at once; for example, 40 frames
	 * × 40 ms = 1600 ms.
	 */
	private static final int MILLISECOND_PER_FRAME = 40;

	/**
	 * Frames 00003 through 00042 in playback order, forty entries, giving 40 × 40 = 1600 ms. The
	 * list starts at 00003, so any frames numbered below that are not part of this replay. Levels
	 * 0 and 1 both use this one array.
	 */
	private static final int[] IMAGE_RESOURCES_1 = { R.drawable.returnserve1_00003, R.drawable.returnserve1_00004,
			R.drawable.returnserve1_00005, R.drawable.returnserve1_00006, R.drawable.returnserve1_00007,
			R.drawable.returnserve1_00008, R.drawable.returnserve1_00009, R.drawable.returnserve1_00010,
			R.drawable.returnserve1_00011, R.drawable.returnserve1_00012, R.drawable.returnserve1_00013,
			R.drawable.returnserve1_00014, R.drawable.returnserve1_00015, R.drawable.returnserve1_00016,
			R.drawable.returnserve1_00017, R.drawable.returnserve1_00018, R.drawable.returnserve1_00019,
			R.drawable.returnserve1_00020, R.drawable.returnserve1_00021, R.drawable.returnserve1_00022,
			R.drawable.returnserve1_00023, R.drawable.returnserve1_00024, R.drawable.returnserve1_00025,
			R.drawable.returnserve1_00026, R.drawable.returnserve1_00027, R.drawable.returnserve1_00028,
			R.drawable.returnserve1_00029, R.drawable.returnserve1_00030, R.drawable.returnserve1_00031,
			R.drawable.returnserve1_00032, R.drawable.returnserve1_00033, R.drawable.returnserve1_00034,
			R.drawable.returnserve1_00035, R.drawable.returnserve1_00036, R.drawable.returnserve1_00037,
			R.drawable.returnserve1_00038, R.drawable.returnserve1_00039, R.drawable.returnserve1_00040,
			R.drawable.returnserve1_00041, R.drawable.returnserve1_00042 };

	/**
	 * Same forty-frame layout, 00003 to 00042, giving 1600 ms. It is shared by levels 2 and 3,
	 * which therefore show identical images while getReplaySound still returns a different sound
	 * for each.
	 */
	private static final int[] IMAGE_RESOURCES_3 = { R.drawable.returnserve3_00003, R.drawable.returnserve3_00004,
			R.drawable.returnserve3_00005, R.drawable.returnserve3_00006, R.drawable.returnserve3_00007,
			R.drawable.returnserve3_00008, R.drawable.returnserve3_00009, R.drawable.returnserve3_00010,
			R.drawable.returnserve3_00011, R.drawable.returnserve3_00012, R.drawable.returnserve3_00013,
			R.drawable.returnserve3_00014, R.drawable.returnserve3_00015, R.drawable.returnserve3_00016,
			R.drawable.returnserve3_00017, R.drawable.returnserve3_00018, R.drawable.returnserve3_00019,
			R.drawable.returnserve3_00020, R.drawable.returnserve3_00021, R.drawable.returnserve3_00022,
			R.drawable.returnserve3_00023, R.drawable.returnserve3_00024, R.drawable.returnserve3_00025,
			R.drawable.returnserve3_00026, R.drawable.returnserve3_00027, R.drawable.returnserve3_00028,
			R.drawable.returnserve3_00029, R.drawable.returnserve3_00030, R.drawable.returnserve3_00031,
			R.drawable.returnserve3_00032, R.drawable.returnserve3_00033, R.drawable.returnserve3_00034,
			R.drawable.returnserve3_00035, R.drawable.returnserve3_00036, R.drawable.returnserve3_00037,
			R.drawable.returnserve3_00038, R.drawable.returnserve3_00039, R.drawable.returnserve3_00040,
			R.drawable.returnserve3_00041, R.drawable.returnserve3_00042 };

	/**
	 * Forty frames, 00003 to 00042 (1600 ms), used only by level 4. The arrays for levels 5 to 11
	 * below follow the same numbering, so each of those levels also lasts 1600 ms.
	 */
	private static final int[] IMAGE_RESOURCES_5 = { R.drawable.returnserve5_00003, R.drawable.returnserve5_00004,
			R.drawable.returnserve5_00005, R.drawable.returnserve5_00006, R.drawable.returnserve5_00007,
			R.drawable.returnserve5_00008, R.drawable.returnserve5_00009, R.drawable.returnserve5_00010,
			R.drawable.returnserve5_00011, R.drawable.returnserve5_00012, R.drawable.returnserve5_00013,
			R.drawable.returnserve5_00014, R.drawable.returnserve5_00015, R.drawable.returnserve5_00016,
			R.drawable.returnserve5_00017, R.drawable.returnserve5_00018, R.drawable.returnserve5_00019,
			R.drawable.returnserve5_00020, R.drawable.returnserve5_00021, R.drawable.returnserve5_00022,
			R.drawable.returnserve5_00023, R.drawable.returnserve5_00024, R.drawable.returnserve5_00025,
			R.drawable.returnserve5_00026, R.drawable.returnserve5_00027, R.drawable.returnserve5_00028,
			R.drawable.returnserve5_00029, R.drawable.returnserve5_00030, R.drawable.returnserve5_00031,
			R.drawable.returnserve5_00032, R.drawable.returnserve5_00033, R.drawable.returnserve5_00034,
			R.drawable.returnserve5_00035, R.drawable.returnserve5_00036, R.drawable.returnserve5_00037,
			R.drawable.returnserve5_00038, R.drawable.returnserve5_00039, R.drawable.returnserve5_00040,
			R.drawable.returnserve5_00041, R.drawable.returnserve5_00042 };

	/**
	 * Used only by level 5; forty frames, 1600 ms.
	 */
	private static final int[] IMAGE_RESOURCES_6 = { R.drawable.returnserve6_00003, R.drawable.returnserve6_00004,
			R.drawable.returnserve6_00005, R.drawable.returnserve6_00006, R.drawable.returnserve6_00007,
			R.drawable.returnserve6_00008, R.drawable.returnserve6_00009, R.drawable.returnserve6_00010,
			R.drawable.returnserve6_00011, R.drawable.returnserve6_00012, R.drawable.returnserve6_00013,
			R.drawable.returnserve6_00014, R.drawable.returnserve6_00015, R.drawable.returnserve6_00016,
			R.drawable.returnserve6_00017, R.drawable.returnserve6_00018, R.drawable.returnserve6_00019,
			R.drawable.returnserve6_00020, R.drawable.returnserve6_00021, R.drawable.returnserve6_00022,
			R.drawable.returnserve6_00023, R.drawable.returnserve6_00024, R.drawable.returnserve6_00025,
			R.drawable.returnserve6_00026, R.drawable.returnserve6_00027, R.drawable.returnserve6_00028,
			R.drawable.returnserve6_00029, R.drawable.returnserve6_00030, R.drawable.returnserve6_00031,
			R.drawable.returnserve6_00032, R.drawable.returnserve6_00033, R.drawable.returnserve6_00034,
			R.drawable.returnserve6_00035, R.drawable.returnserve6_00036, R.drawable.returnserve6_00037,
			R.drawable.returnserve6_00038, R.drawable.returnserve6_00039, R.drawable.returnserve6_00040,
			R.drawable.returnserve6_00041, R.drawable.returnserve6_00042 };

	/**
	 * Used only by level 6; forty frames, 1600 ms.
	 */
	private static final int[] IMAGE_RESOURCES_7 = { R.drawable.returnserve7_00003, R.drawable.returnserve7_00004,
			R.drawable.returnserve7_00005, R.drawable.returnserve7_00006, R.drawable.returnserve7_00007,
			R.drawable.returnserve7_00008, R.drawable.returnserve7_00009, R.drawable.returnserve7_00010,
			R.drawable.returnserve7_00011, R.drawable.returnserve7_00012, R.drawable.returnserve7_00013,
			R.drawable.returnserve7_00014, R.drawable.returnserve7_00015, R.drawable.returnserve7_00016,
			R.drawable.returnserve7_00017, R.drawable.returnserve7_00018, R.drawable.returnserve7_00019,
			R.drawable.returnserve7_00020, R.drawable.returnserve7_00021, R.drawable.returnserve7_00022,
			R.drawable.returnserve7_00023, R.drawable.returnserve7_00024, R.drawable.returnserve7_00025,
			R.drawable.returnserve7_00026, R.drawable.returnserve7_00027, R.drawable.returnserve7_00028,
			R.drawable.returnserve7_00029, R.drawable.returnserve7_00030, R.drawable.returnserve7_00031,
			R.drawable.returnserve7_00032, R.drawable.returnserve7_00033, R.drawable.returnserve7_00034,
			R.drawable.returnserve7_00035, R.drawable.returnserve7_00036, R.drawable.returnserve7_00037,
			R.drawable.returnserve7_00038, R.drawable.returnserve7_00039, R.drawable.returnserve7_00040,
			R.drawable.returnserve7_00041, R.drawable.returnserve7_00042 };

	/**
	 * Used only by level 7; forty frames, 1600 ms.
	 */
	private static final int[] IMAGE_RESOURCES_8 = { R.drawable.returnserve8_00003, R.drawable.returnserve8_00004,
			R.drawable.returnserve8_00005, R.drawable.returnserve8_00006, R.drawable.returnserve8_00007,
			R.drawable.returnserve8_00008, R.drawable.returnserve8_00009, R.drawable.returnserve8_00010,
			R.drawable.returnserve8_00011, R.drawable.returnserve8_00012, R.drawable.returnserve8_00013,
			R.drawable.returnserve8_00014, R.drawable.returnserve8_00015, R.drawable.returnserve8_00016,
			R.drawable.returnserve8_00017, R.drawable.returnserve8_00018, R.drawable.returnserve8_00019,
			R.drawable.returnserve8_00020, R.drawable.returnserve8_00021, R.drawable.returnserve8_00022,
			R.drawable.returnserve8_00023, R.drawable.returnserve8_00024, R.drawable.returnserve8_00025,
			R.drawable.returnserve8_00026, R.drawable.returnserve8_00027, R.drawable.returnserve8_00028,
			R.drawable.returnserve8_00029, R.drawable.returnserve8_00030, R.drawable.returnserve8_00031,
			R.drawable.returnserve8_00032, R.drawable.returnserve8_00033, R.drawable.returnserve8_00034,
			R.drawable.returnserve8_00035, R.drawable.returnserve8_00036, R.drawable.returnserve8_00037,
			R.drawable.returnserve8_00038, R.drawable.returnserve8_00039, R.drawable.returnserve8_00040,
			R.drawable.returnserve8_00041, R.drawable.returnserve8_00042 };

	/**
	 * Used only by level 8; forty frames, 1600 ms.
	 */
	private static final int[] IMAGE_RESOURCES_9 = { R.drawable.returnserve9_00003, R.drawable.returnserve9_00004,
			R.drawable.returnserve9_00005, R.drawable.returnserve9_00006, R.drawable.returnserve9_00007,
			R.drawable.returnserve9_00008, R.drawable.returnserve9_00009, R.drawable.returnserve9_00010,
			R.drawable.returnserve9_00011, R.drawable.returnserve9_00012, R.drawable.returnserve9_00013,
			R.drawable.returnserve9_00014, R.drawable.returnserve9_00015, R.drawable.returnserve9_00016,
			R.drawable.returnserve9_00017, R.drawable.returnserve9_00018, R.drawable.returnserve9_00019,
			R.drawable.returnserve9_00020, R.drawable.returnserve9_00021, R.drawable.returnserve9_00022,
			R.drawable.returnserve9_00023, R.drawable.returnserve9_00024, R.drawable.returnserve9_00025,
			R.drawable.returnserve9_00026, R.drawable.returnserve9_00027, R.drawable.returnserve9_00028,
			R.drawable.returnserve9_00029, R.drawable.returnserve9_00030, R.drawable.returnserve9_00031,
			R.drawable.returnserve9_00032, R.drawable.returnserve9_00033, R.drawable.returnserve9_00034,
			R.drawable.returnserve9_00035, R.drawable.returnserve9_00036, R.drawable.returnserve9_00037,
			R.drawable.returnserve9_00038, R.drawable.returnserve9_00039, R.drawable.returnserve9_00040,
			R.drawable.returnserve9_00041, R.drawable.returnserve9_00042 };

	/**
	 * Used only by level 9; forty frames, 1600 ms.
	 */
	private static final int[] IMAGE_RESOURCES_10 = { R.drawable.returnserve10_00003,R.drawable.returnserve10_00004,
			R.drawable.returnserve10_00005, R.drawable.returnserve10_00006, R.drawable.returnserve10_00007,
			R.drawable.returnserve10_00008, R.drawable.returnserve10_00009, R.drawable.returnserve10_00010,
			R.drawable.returnserve10_00011, R.drawable.returnserve10_00012, R.drawable.returnserve10_00013,
			R.drawable.returnserve10_00014, R.drawable.returnserve10_00015, R.drawable.returnserve10_00016,
			R.drawable.returnserve10_00017, R.drawable.returnserve10_00018, R.drawable.returnserve10_00019,
			R.drawable.returnserve10_00020, R.drawable.returnserve10_00021, R.drawable.returnserve10_00022,
			R.drawable.returnserve10_00023, R.drawable.returnserve10_00024, R.drawable.returnserve10_00025,
			R.drawable.returnserve10_00026, R.drawable.returnserve10_00027, R.drawable.returnserve10_00028,
			R.drawable.returnserve10_00029, R.drawable.returnserve10_00030, R.drawable.returnserve10_00031,
			R.drawable.returnserve10_00032, R.drawable.returnserve10_00033, R.drawable.returnserve10_00034,
			R.drawable.returnserve10_00035, R.drawable.returnserve10_00036, R.drawable.returnserve10_00037,
			R.drawable.returnserve10_00038, R.drawable.returnserve10_00039, R.drawable.returnserve10_00040,
			R.drawable.returnserve10_00041, R.drawable.returnserve10_00042 };

	/**
	 * Used only by level 10; forty frames, 1600 ms.
	 */
	private static final int[] IMAGE_RESOURCES_11 = { R.drawable.returnserve11_00003, R.drawable.returnserve11_00004,
			R.drawable.returnserve11_00005, R.drawable.returnserve11_00006, R.drawable.returnserve11_00007,
			R.drawable.returnserve11_00008, R.drawable.returnserve11_00009, R.drawable.returnserve11_00010,
			R.drawable.returnserve11_00011, R.drawable.returnserve11_00012, R.drawable.returnserve11_00013,
			R.drawable.returnserve11_00014, R.drawable.returnserve11_00015, R.drawable.returnserve11_00016,
			R.drawable.returnserve11_00017, R.drawable.returnserve11_00018, R.drawable.returnserve11_00019,
			R.drawable.returnserve11_00020, R.drawable.returnserve11_00021, R.drawable.returnserve11_00022,
			R.drawable.returnserve11_00023, R.drawable.returnserve11_00024, R.drawable.returnserve11_00025,
			R.drawable.returnserve11_00026, R.drawable.returnserve11_00027, R.drawable.returnserve11_00028,
			R.drawable.returnserve11_00029, R.drawable.returnserve11_00030, R.drawable.returnserve11_00031,
			R.drawable.returnserve11_00032, R.drawable.returnserve11_00033, R.drawable.returnserve11_00034,
			R.drawable.returnserve11_00035, R.drawable.returnserve11_00036, R.drawable.returnserve11_00037,
			R.drawable.returnserve11_00038, R.drawable.returnserve11_00039, R.drawable.returnserve11_00040,
			R.drawable.returnserve11_00041, R.drawable.returnserve11_00042 };

	/**
	 * Used only by level 11; this is the last of the forty-frame arrays, so it also lasts 1600 ms.
	 */
	private static final int[] IMAGE_RESOURCES_12 = { R.drawable.returnserve12_00003, R.drawable.returnserve12_00004,
			R.drawable.returnserve12_00005, R.drawable.returnserve12_00006, R.drawable.returnserve12_00007,
			R.drawable.returnserve12_00008, R.drawable.returnserve12_00009, R.drawable.returnserve12_00010,
			R.drawable.returnserve12_00011, R.drawable.returnserve12_00012, R.drawable.returnserve12_00013,
			R.drawable.returnserve12_00014, R.drawable.returnserve12_00015, R.drawable.returnserve12_00016,
			R.drawable.returnserve12_00017, R.drawable.returnserve12_00018, R.drawable.returnserve12_00019,
			R.drawable.returnserve12_00020, R.drawable.returnserve12_00021, R.drawable.returnserve12_00022,
			R.drawable.returnserve12_00023, R.drawable.returnserve12_00024, R.drawable.returnserve12_00025,
			R.drawable.returnserve12_00026, R.drawable.returnserve12_00027, R.drawable.returnserve12_00028,
			R.drawable.returnserve12_00029, R.drawable.returnserve12_00030, R.drawable.returnserve12_00031,
			R.drawable.returnserve12_00032, R.drawable.returnserve12_00033, R.drawable.returnserve12_00034,
			R.drawable.returnserve12_00035, R.drawable.returnserve12_00036, R.drawable.returnserve12_00037,
			R.drawable.returnserve12_00038, R.drawable.returnserve12_00039, R.drawable.returnserve12_00040,
			R.drawable.returnserve12_00041, R.drawable.returnserve12_00042 };

	/**
	 * Unlike the arrays above, this one starts at frame 00000 and runs to 00065, sixty-six
	 * entries. Level 12 therefore lasts 66 × 40 = 2640 ms, the longest replay here. Frame
	 * returnserve13_00010 sits at index 10 and is shown from 10 × 40 = 400 ms.
	 */
	private static final int[] IMAGE_RESOURCES_13 = { R.drawable.returnserve13_00000, R.drawable.returnserve13_00001, R.drawable.returnserve13_00002, R.drawable.returnserve13_00003, R.drawable.returnserve13_00004,
			R.drawable.returnserve13_00005, R.drawable.returnserve13_00006, R.drawable.returnserve13_00007,
			R.drawable.returnserve13_00008, R.drawable.returnserve13_00009, R.drawable.returnserve13_00010,
			R.drawable.returnserve13_00011, R.drawable.returnserve13_00012, R.drawable.returnserve13_00013,
			R.drawable.returnserve13_00014, R.drawable.returnserve13_00015, R.drawable.returnserve13_00016,
			R.drawable.returnserve13_00017, R.drawable.returnserve13_00018, R.drawable.returnserve13_00019,
			R.drawable.returnserve13_00020, R.drawable.returnserve13_00021, R.drawable.returnserve13_00022,
			R.drawable.returnserve13_00023, R.drawable.returnserve13_00024, R.drawable.returnserve13_00025,
			R.drawable.returnserve13_00026, R.drawable.returnserve13_00027, R.drawable.returnserve13_00028,
			R.drawable.returnserve13_00029, R.drawable.returnserve13_00030, R.drawable.returnserve13_00031,
			R.drawable.returnserve13_00032, R.drawable.returnserve13_00033, R.drawable.returnserve13_00034,
			R.drawable.returnserve13_00035, R.drawable.returnserve13_00036, R.drawable.returnserve13_00037,
			R.drawable.returnserve13_00038, R.drawable.returnserve13_00039, R.drawable.returnserve13_00040,
			R.drawable.returnserve13_00041, R.drawable.returnserve13_00042, R.drawable.returnserve13_00043,
			R.drawable.returnserve13_00044, R.drawable.returnserve13_00045, R.drawable.returnserve13_00046,
			R.drawable.returnserve13_00047, R.drawable.returnserve13_00048, R.drawable.returnserve13_00049,
			R.drawable.returnserve13_00050, R.drawable.returnserve13_00051, R.drawable.returnserve13_00052,
			R.drawable.returnserve13_00053, R.drawable.returnserve13_00054, R.drawable.returnserve13_00055,
			R.drawable.returnserve13_00056, R.drawable.returnserve13_00057, R.drawable.returnserve13_00058,
			R.drawable.returnserve13_00059, R.drawable.returnserve13_00060, R.drawable.returnserve13_00061,
			R.drawable.returnserve13_00062, R.drawable.returnserve13_00063, R.drawable.returnserve13_00064,
			R.drawable.returnserve13_00065 };

	/**
	 * Frames 00000 to 00045, forty-six entries, used for the last slot, level 13. This gives 46 ×
	 * 40 = 1840 ms.
	 */
	private static final int[] IMAGE_RESOURCES_14_POWERSHOT = { R.drawable.returnserve14_powershot_00000,
			R.drawable.returnserve14_powershot_00001, R.drawable.returnserve14_powershot_00002,
			R.drawable.returnserve14_powershot_00003, R.drawable.returnserve14_powershot_00004,
			R.drawable.returnserve14_powershot_00005, R.drawable.returnserve14_powershot_00006,
			R.drawable.returnserve14_powershot_00007, R.drawable.returnserve14_powershot_00008,
			R.drawable.returnserve14_powershot_00009, R.drawable.returnserve14_powershot_00010,
			R.drawable.returnserve14_powershot_00011, R.drawable.returnserve14_powershot_00012,
			R.drawable.returnserve14_powershot_00013, R.drawable.returnserve14_powershot_00014,
			R.drawable.returnserve14_powershot_00015, R.drawable.returnserve14_powershot_00016,
			R.drawable.returnserve14_powershot_00017, R.drawable.returnserve14_powershot_00018,
			R.drawable.returnserve14_powershot_00019, R.drawable.returnserve14_powershot_00020,
			R.drawable.returnserve14_powershot_00021, R.drawable.returnserve14_powershot_00022,
			R.drawable.returnserve14_powershot_00023, R.drawable.returnserve14_powershot_00024,
			R.drawable.returnserve14_powershot_00025, R.drawable.returnserve14_powershot_00026,
			R.drawable.returnserve14_powershot_00027, R.drawable.returnserve14_powershot_00028,
			R.drawable.returnserve14_powershot_00029, R.drawable.returnserve14_powershot_00030,
			R.drawable.returnserve14_powershot_00031, R.drawable.returnserve14_powershot_00032,
			R.drawable.returnserve14_powershot_00033, R.drawable.returnserve14_powershot_00034,
			R.drawable.returnserve14_powershot_00035, R.drawable.returnserve14_powershot_00036,
			R.drawable.returnserve14_powershot_00037, R.drawable.returnserve14_powershot_00038,
			R.drawable.returnserve14_powershot_00039, R.drawable.returnserve14_powershot_00040,
			R.drawable.returnserve14_powershot_00041, R.drawable.returnserve14_powershot_00042,
			R.drawable.returnserve14_powershot_00043, R.drawable.returnserve14_powershot_00044,
			R.drawable.returnserve14_powershot_00045 };

	/**
	 * Lookup table from level to frame array. It has fourteen slots, so valid levels are 0 to 13.
	 * It stores references to the arrays above rather than copies, which lets two slots point at
	 * the same array. It is not final and is filled only in the static block, so a slot left
	 * unassigned would stay null and make the image and duration getters throw
	 * NullPointerException.
	 */
	private static int[][] IMAGE_RESOURCES = new int[14][];

	/**
	 * Parallel to IMAGE_RESOURCES, with the same fourteen slots. Index n here is the sound that
	 * goes with the frames at index n there, so the two tables must be changed together when a
	 * level is added or moved.
	 */
	private static Sfx[] SOUNDS_RESOURCES = new Sfx[14];

	static {
		// Levels 0 and 1 share one frame array, so both return the same reference and the same
		// 1600 ms duration.
		IMAGE_RESOURCES[0] = IMAGE_RESOURCES_1;
		IMAGE_RESOURCES[1] = IMAGE_RESOURCES_1;
		// Levels 2 and 3 likewise share the second array.
		IMAGE_RESOURCES[2] = IMAGE_RESOURCES_3;
		IMAGE_RESOURCES[3] = IMAGE_RESOURCES_3;
		// From level 4 on, each level has its own array, in ascending order up to the powershot
		// frames at index 13.
		IMAGE_RESOURCES[4] = IMAGE_RESOURCES_5;
		IMAGE_RESOURCES[5] = IMAGE_RESOURCES_6;
		IMAGE_RESOURCES[6] = IMAGE_RESOURCES_7;
		IMAGE_RESOURCES[7] = IMAGE_RESOURCES_8;
		IMAGE_RESOURCES[8] = IMAGE_RESOURCES_9;
		IMAGE_RESOURCES[9] = IMAGE_RESOURCES_10;
		IMAGE_RESOURCES[10] = IMAGE_RESOURCES_11;
		IMAGE_RESOURCES[11] = IMAGE_RESOURCES_12;
		IMAGE_RESOURCES[12] = IMAGE_RESOURCES_13;
		IMAGE_RESOURCES[13] = IMAGE_RESOURCES_14_POWERSHOT;
		// Unlike the images, every level gets a distinct sound: Return_Serve_1 for level 0 through
		// Return_Serve_14 for level 13. The number in the constant's name is always the level plus
		// one.
		SOUNDS_RESOURCES[0] = Sfx.Return_Serve_1;
		SOUNDS_RESOURCES[1] = Sfx.Return_Serve_2;
		SOUNDS_RESOURCES[2] = Sfx.Return_Serve_3;
		SOUNDS_RESOURCES[3] = Sfx.Return_Serve_4;
		SOUNDS_RESOURCES[4] = Sfx.Return_Serve_5;
		SOUNDS_RESOURCES[5] = Sfx.Return_Serve_6;
		SOUNDS_RESOURCES[6] = Sfx.Return_Serve_7;
		SOUNDS_RESOURCES[7] = Sfx.Return_Serve_8;
		SOUNDS_RESOURCES[8] = Sfx.Return_Serve_9;
		SOUNDS_RESOURCES[9] = Sfx.Return_Serve_10;
		SOUNDS_RESOURCES[10] = Sfx.Return_Serve_11;
		SOUNDS_RESOURCES[11] = Sfx.Return_Serve_12;
		SOUNDS_RESOURCES[12] = Sfx.Return_Serve_13;
		SOUNDS_RESOURCES[13] = Sfx.Return_Serve_14;
	}

	/**
	 * Returns the stored array itself rather than a copy. A caller that writes into it alters the
	 * frames seen by every later caller, and for levels 0 and 1 (or 2 and 3) it alters both levels
	 * at once. A level outside 0 to 13 throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getReplayAnimResource(int level) {
		return IMAGE_RESOURCES[level];
	}

	/**
	 * Returns the total playback time in milliseconds for a level. The value is derived from the
	 * frame count rather than stored, so adding or removing frames in a level's array updates its
	 * duration automatically. For example, level 13 has 46 frames, so 46 × 40 = 1840 ms, while
	 * levels 0 to 11 each give 1600 ms.
	 */
	public static int getReplayDuration(int level) {
		// The int product stays small: the largest array has 66 entries, giving 2640 ms.
		return IMAGE_RESOURCES[level].length * MILLISECOND_PER_FRAME;
	}
	
	/**
	 * Looks up the sound in the parallel table using the same level index as the frame and
	 * duration getters, so one level value selects a matching set of images, duration and sound.
	 * An out-of-range level throws ArrayIndexOutOfBoundsException, just as it does in the other
	 * getters.
	 */
	public static Sfx getReplaySound(int level) {
		return SOUNDS_RESOURCES[level];
	}
}
