/*
 * Loads the artwork and route figures for one numbered stage into public fields that other code
 * reads directly. The constructor stores the app's Resources and then loads stage 1. Each later
 * setStage call overwrites the same fields, so readers see whichever stage was loaded last. For
 * each stage it decodes a panorama with an out-of-memory retry, two map layers, a scaled canvas
 * distance, a surface rating and the mPente array. Stages 3 to 9 load only when IS_LITE_MODE is
 * false.
 */
package com.evnovel.realbike;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Stage {	
	//Constants
	private static boolean IS_LITE_MODE = true;
	
	//Variables
	private double taille_velo_ecran = 330.0/1000.0;// (in m) (roue + distance entre la caméra et la roue)
	private double taille_velo_reel  = 169.0;
	public boolean mflagStart = false;
	public Bitmap mBitmapGround;
	public Bitmap mBitmapMapBackground;
	public Bitmap mBitmapMapForeground;
	public double mDistance_stage_km;
	public double mDistance_stage_canvas; // for 1000pixels
	public int type_surfarce; // 1:poor, 2:average, 3:good
	/**
	 * Filled in pairs, and the code marks the second slot of each pair "km". Its length is 2 ×
	 * (int)(mDistance_stage_km + 1), and each stage's assignments fill every slot exactly.
	 */
	public double[] mPente;
	
	/**
	 * Shared by every stage. In cases 4 to 9 the retry decode uses whatever inSampleSize and
	 * inPurgeable were last set by a case 1 to 3 load.
	 */
	BitmapFactory.Options opt = new BitmapFactory.Options();
	
	Resources res = null;
	
	public Stage (Context context) {
		super();
		// Must be assigned before setStage(1), because every decode in setStage reads res.
		res = context.getResources();
		setStage(1);
	}
	
	/**
	 * Unknown stage numbers reach default and leave every field unchanged, as do stages 3 to 9
	 * while IS_LITE_MODE is true. The fields then keep the previous stage's values.
	 */
	public void setStage (int ref_stage) {		
		switch (ref_stage) { 
		case 1:
			try {
				// The first attempt decodes at full size. inPurgeable lets the system reclaim the
				// pixel memory under pressure.
				opt.inSampleSize = 1;			
		 		opt.inPurgeable = true;
				mBitmapGround = BitmapFactory.decodeResource(res, R.drawable.panoramique_cevennes, opt);			
			} catch (OutOfMemoryError e) {
				// On OutOfMemoryError it retries with inSampleSize 2, which halves width and
				// height and needs about a quarter of the memory. If this retry also fails, the
				// error propagates out of setStage.
				opt.inSampleSize = 2;			
				opt.inPurgeable = true;
				mBitmapGround = BitmapFactory.decodeResource(res, R.drawable.panoramique_cevennes, opt);			
			}
			// The map layers use default options and have no out-of-memory retry.
			mBitmapMapBackground = BitmapFactory.decodeResource(res,R.drawable.map_background_stage1);
			mBitmapMapForeground = BitmapFactory.decodeResource(res,R.drawable.map_foreground_stage1);
			// Worked example: 150000 / 512.12 ≈ 292.9, and 1000 / 292.9 ≈ 3.414. The literal
			// 150000 is divided by a double, so no integer truncation occurs.
			mDistance_stage_canvas = 1000/((150000)/(taille_velo_reel/taille_velo_ecran));
			mDistance_stage_km = 1.5;
			// Every stage in this switch sets 3, the top value of the scale given on the field.
			type_surfarce = 3;
			// The cast applies to the sum before the multiply: (int)(1.5 + 1) is 2, and 2 × 2
			// gives 4 slots, indices 0 to 3.
			mPente = new double[(int)(mDistance_stage_km+1)*2];
			mPente[0] = 5.2;
			mPente[1] = 1.5;// km
			mPente[2] = 7.2;
			mPente[3] = 4.5;// km
			break;
		case 2:
			try {
				opt.inSampleSize = 1;			
		 		opt.inPurgeable = true;
				mBitmapGround = BitmapFactory.decodeResource(res, R.drawable.panoramique_destet, opt);			
			} catch (OutOfMemoryError e) {
				opt.inSampleSize = 2;			
				opt.inPurgeable = true;
				mBitmapGround = BitmapFactory.decodeResource(res, R.drawable.panoramique_destet, opt);			
			}			
			mBitmapMapBackground = BitmapFactory.decodeResource(res,R.drawable.map_background_stage2);
			mBitmapMapForeground = BitmapFactory.decodeResource(res,R.drawable.map_foreground_stage2);
			// 2200 × 512.12 / 270000 ≈ 4.17.
			mDistance_stage_canvas = 2200/((270000)/(taille_velo_reel/taille_velo_ecran));
			mDistance_stage_km = 2.7;
			type_surfarce = 3;
			// (int)(2.7 + 1) is 3, so there are 6 slots, indices 0 to 5.
			mPente = new double[(int)(mDistance_stage_km+1)*2];
			mPente[0] = 2.0;
			mPente[1] = 8.3;// km
			mPente[2] = 5.4;
			mPente[3] = 4.3;// km
			mPente[4] = 1.4;
			mPente[5] = 0.2;// km
			break;
		case 3:
			// The guard skips this stage entirely while IS_LITE_MODE is true.
			if (IS_LITE_MODE == false) {
				try {
					opt.inSampleSize = 1;			
					opt.inPurgeable = true;
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_baux, opt);			
				} catch  (OutOfMemoryError e) {
					opt.inSampleSize = 2;			
					opt.inPurgeable = true;
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_baux, opt);										
				}										
				mBitmapMapBackground = BitmapFactory.decodeResource(res,R.drawable.map_background_stage3);
				mBitmapMapForeground = BitmapFactory.decodeResource(res,R.drawable.map_foreground_stage3);
				mDistance_stage_canvas = 1200/((170000)/(taille_velo_reel/taille_velo_ecran));
				mDistance_stage_km = 1.7;
				type_surfarce = 3;
				// (int)(1.7 + 1) is 2, so there are 4 slots.
				mPente = new double[(int)(mDistance_stage_km+1)*2];
				mPente[0] = 1.7;
				mPente[1] = 3.8;// km
				mPente[2] = 8.8;
				mPente[3] = 12.1;// km
			}
			break;
		case 4:
			if (IS_LITE_MODE == false) {
				try {
					// Cases 4 to 9 first decode with no options. The retry then passes the shared
					// opt, so it decodes at full size again if the last cases 1 to 3 load left
					// inSampleSize at 1, and downsampled only if that load left it at 2.
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_coudon);
				} catch  (OutOfMemoryError e) {
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_coudon, opt);								
				}				
				mBitmapMapBackground = BitmapFactory.decodeResource(res,R.drawable.map_background_stage4);
				mBitmapMapForeground = BitmapFactory.decodeResource(res,R.drawable.map_foreground_stage4);
				mDistance_stage_canvas = 4000/((450000)/(taille_velo_reel/taille_velo_ecran));
				mDistance_stage_km = 4.5;
				type_surfarce = 3;
				// (int)(4.5 + 1) is 5, so there are 10 slots, indices 0 to 9.
				mPente = new double[(int)(mDistance_stage_km+1)*2];
				mPente[0] = 5.5;
				mPente[1] = 7.7;// km
				mPente[2] = 9.5;
				mPente[3] = 10.1;// km
				mPente[4] = 7.5;
				mPente[5] = 6.8;// km
				mPente[6] = 6.5;
				mPente[7] = 5.4;// km
				mPente[8] = 6.8;
				mPente[9] = 4.5;// km
			}
			break;
		case 5:
			if (IS_LITE_MODE == false) {
				try {
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_faron);
				} catch  (OutOfMemoryError e) {
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_faron, opt);								
				}				
				mBitmapMapBackground = BitmapFactory.decodeResource(res,R.drawable.map_background_stage5);
				mBitmapMapForeground = BitmapFactory.decodeResource(res,R.drawable.map_foreground_stage5);
				mDistance_stage_canvas = 4500/((500000)/(taille_velo_reel/taille_velo_ecran));
				mDistance_stage_km = 5.0;
				type_surfarce = 3;
				// 5.0 + 1 is exactly 6.0, so there are 12 slots.
				mPente = new double[(int)(mDistance_stage_km+1)*2];
				mPente[0] = 8.6;
				mPente[1] = 10.3;// km
				mPente[2] = 11.4;
				mPente[3] = 10.1;// km
				mPente[4] = 8.7;
				mPente[5] = 7.8;// km
				mPente[6] = 8.5;
				mPente[7] = 9.5;// km
				mPente[8] = 9.1;
				mPente[9] = 8.1;// km
				mPente[10] = 7.4;
				mPente[11] = 6.9;// km
			}
			break;
		case 6:
			if (IS_LITE_MODE == false) {
				try {
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_bayard);
				} catch  (OutOfMemoryError e) {
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_bayard, opt);								
				}				
				mBitmapMapBackground = BitmapFactory.decodeResource(res,R.drawable.map_background_stage6);
				mBitmapMapForeground = BitmapFactory.decodeResource(res,R.drawable.map_foreground_stage6);
				mDistance_stage_canvas = 6700/((750000)/(taille_velo_reel/taille_velo_ecran));
				mDistance_stage_km = 7.5;
				type_surfarce = 3;
				// (int)(7.5 + 1) is 8, so there are 16 slots.
				mPente = new double[(int)(mDistance_stage_km+1)*2];
				mPente[0] = 4.7;
				mPente[1] = 6.4;// km
				mPente[2] = 6.3;
				mPente[3] = 6.8;// km
				mPente[4] = 7.1;
				mPente[5] = 7.8;// km
				mPente[6] = 7.2;
				mPente[7] = 6.7;// km
				mPente[8] = 4.9;
				mPente[9] = 4.4;// km
				mPente[10] = 9.4;
				mPente[11] = 10.3;// km
				mPente[12] = 6.4;
				mPente[13] = 7.5;// km
				mPente[14] = 3.1;
				mPente[15] = 2.3;// km
			}
			break;
		case 7:
			if (IS_LITE_MODE == false) {
				try {
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_izoard);
				} catch  (OutOfMemoryError e) {
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_izoard, opt);								
				}				
				mBitmapMapBackground = BitmapFactory.decodeResource(res,R.drawable.map_background_stage7);
				mBitmapMapForeground = BitmapFactory.decodeResource(res,R.drawable.map_foreground_stage7);
				mDistance_stage_canvas = 14700/((1590000)/(taille_velo_reel/taille_velo_ecran));
				mDistance_stage_km = 15.9;
				type_surfarce = 3;
				// (int)(15.9 + 1) is 16, so there are 32 slots, indices 0 to 31.
				mPente = new double[(int)(mDistance_stage_km+1)*2];
				mPente[0] = 6.2;
				mPente[1] = 6.0;// km
				mPente[2] = 6.6;
				mPente[3] = 6.4;// km
				mPente[4] = 3.7;
				mPente[5] = 4.1;// km
				mPente[6] = 7.4;
				mPente[7] = 8.0;// km
				mPente[8] = 3.8;
				mPente[9] = 4.1;// km
				mPente[10] = 8.2;
				mPente[11] = 7.8;// km
				mPente[12] = 10.5;
				mPente[13] = 10.0;// km
				mPente[14] = 5.2;
				mPente[15] = 5.0;// km
				mPente[16] = 7.8;
				mPente[17] = 9.0;// km
				mPente[18] = 8.1;
				mPente[19] = 8.6;// km
				mPente[20] = 8.4;
				mPente[21] = 8.1;// km
				mPente[22] = 8.7;
				mPente[23] = 8.6;// km
				mPente[24] = 8.0;
				mPente[25] = 7.4;// km
				mPente[26] = 0.5;
				mPente[27] = 0.0;// km
				mPente[28] = 9.1;
				mPente[29] = 8.4;// km
				mPente[30] = 6.7;
				mPente[31] = 6.4;// km				
			}
			break;
		case 8:
			if (IS_LITE_MODE == false) {
				try {
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_tourmalet);
				} catch  (OutOfMemoryError e) {
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_tourmalet, opt);								
				}				
				mBitmapMapBackground = BitmapFactory.decodeResource(res,R.drawable.map_background_stage8);
				mBitmapMapForeground = BitmapFactory.decodeResource(res,R.drawable.map_foreground_stage8);
				mDistance_stage_canvas = 17900/((1900000)/(taille_velo_reel/taille_velo_ecran));
				mDistance_stage_km = 19.0;
				type_surfarce = 3;
				// 19.0 + 1 is exactly 20, so there are 40 slots, indices 0 to 39.
				mPente = new double[(int)(mDistance_stage_km+1)*2];
				mPente[0] = 3.4;
				mPente[1] = 3.6;// km
				mPente[2] = 5.1;
				mPente[3] = 5.3;// km
				mPente[4] = 5.9;
				mPente[5] = 6.5;// km
				mPente[6] = 7.7;
				mPente[7] = 7.9;// km
				mPente[8] = 7.1;
				mPente[9] = 7.3;// km
				mPente[10] = 6.7;
				mPente[11] = 7.1;// km
				mPente[12] = 7.0;
				mPente[13] = 6.8;// km
				mPente[14] = 7.7;
				mPente[15] = 7.1;// km
				mPente[16] = 8.6;
				mPente[17] = 8.1;// km
				mPente[18] = 8.6;
				mPente[19] = 8.4;// km
				mPente[20] = 5.4;
				mPente[21] = 5.7;// km
				mPente[22] = 8.0;
				mPente[23] = 8.5;// km
				mPente[24] = 7.1;
				mPente[25] = 7.5;// km
				mPente[26] = 8.1;
				mPente[27] = 8.0;// km
				mPente[28] = 7.6;
				mPente[29] = 7.4;// km
				mPente[30] = 9.3;
				mPente[31] = 9.5;// km
				mPente[32] = 7.7;
				mPente[33] = 7.8;// km
				mPente[34] = 8.4;
				mPente[35] = 7.6;// km
				mPente[36] = 10.2;
				mPente[37] = 11.1;// km
				mPente[38] = 9.8;
				mPente[39] = 10.1;// km				
			}
			break;
		case 9:
			if (IS_LITE_MODE == false) {
				try {
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_ventoux);
				} catch  (OutOfMemoryError e) {
					mBitmapGround = BitmapFactory.decodeResource(res,R.drawable.panoramique_ventoux, opt);								
				}				
				mBitmapMapBackground = BitmapFactory.decodeResource(res,R.drawable.map_background_stage9);
				mBitmapMapForeground = BitmapFactory.decodeResource(res,R.drawable.map_foreground_stage9);
				// 21700 × 512.12 / 2270000 ≈ 4.90.
				mDistance_stage_canvas = 21700/((2270000)/(taille_velo_reel/taille_velo_ecran));
				mDistance_stage_km = 22.7;
				type_surfarce = 3;
				// (int)(22.7 + 1) is 23, so there are 46 slots, indices 0 to 45.
				mPente = new double[(int)(mDistance_stage_km+1)*2];
				mPente[0] = 1.8;
				mPente[1] = 2.1;// km
				mPente[2] = 3.4;
				mPente[3] = 2.5;// km
				mPente[4] = 2.7;
				mPente[5] = 2.9;// km
				mPente[6] = 3.4;
				mPente[7] = 4.4;// km
				mPente[8] = 5.6;
				mPente[9] = 4.2;// km
				mPente[10] = 5.7;
				mPente[11] = 4.2;// km
				mPente[12] = 5.9;
				mPente[13] = 5.1;// km
				mPente[14] = 9.8;
				mPente[15] = 9.1;// km
				mPente[16] = 9.4;
				mPente[17] = 9.6;// km
				mPente[18] = 11.0;
				mPente[19] = 10.5;// km
				mPente[20] = 8.5;
				mPente[21] = 8.8;// km
				mPente[22] = 9.5;
				mPente[23] = 9.8;// km
				mPente[24] = 9.9;
				mPente[25] = 9.2;// km
				mPente[26] = 8.3;
				mPente[27] = 8.9;// km
				mPente[28] = 9.6;
				mPente[29] = 10.6;// km
				mPente[30] = 8.7;
				mPente[31] = 8.6;// km
				mPente[32] = 6.9;
				mPente[33] = 6.2;// km
				mPente[34] = 4.4;
				mPente[35] = 5.2;// km
				mPente[36] = 7.1;
				mPente[37] = 6.8;// km
				mPente[38] = 7.2;
				mPente[39] = 7.7;// km
				mPente[40] = 7.4;
				mPente[41] = 7.1;// km
				mPente[42] = 10.2;
				mPente[43] = 10.5;// km
				mPente[44] = 9.5;
				mPente[45] = 9.1;// km				
			}
			break;
		// No field is touched here, so an out-of-range stage number keeps the current stage
		// loaded.
		default:
			break;
		}		
	}
}
