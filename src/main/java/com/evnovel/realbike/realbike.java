/*
 * Runs one stage of a cycling simulation and records its result. onCreate reads the mute flag from
 * the private "config" file and takes the stage number from the intent extra "StageNumber". It
 * sets each supply stock for that stage and wires the slider and buttons to the render thread,
 * which gets target power, gear changes and food. Once the biker's end-of-stage flag is set, the
 * next user interaction saves the stage's best time and level to "datastage<N>". The same
 * interaction writes the running distance with a checksum to "player", then closes the activity.
 */
package com.evnovel.realbike;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class realbike extends Activity {

	/**
	 * When true, the distance written to "player" is capped at 60.
	 */
	private static boolean IS_LITE_MODE = true;

	private Button mButtonPignonUp;
	private Button mButtonPignonDown;
	private Button mButtonPlateau;
	private Button mButtonWater;
	private Button mButtonSugar;
	private Button mButtonBoost;
	private MentalSlider mMentalSlider;
	private RenderView mRenderView;
	private RenderView.RenderThread mRenderThread;
	private String mStageString;
	/**
	 * Read once in onCreate; when set, button clicks play no sound.
	 */
	private boolean bIsMute = false;

	private MediaPlayer mp;

	/**
	 * These defaults are always replaced by the stage switch in onCreate; each supply button then
	 * spends one unit per click.
	 */
	private int nbre_resource_water = 4;
	private int nbre_resource_sugar = 5;
	private int nbre_resource_boost = 5;

	/**
	 * Only the first byte of "config" matters: nonzero means muted. A missing file, an IOException
	 * on read or an empty file (nothing is read, so the byte stays 0) all give false.
	 */
	public boolean IsMute() {
		byte[] buffer_bytes;
		FileInputStream in_file;
		byte nIsMute = 0;

		buffer_bytes = new byte[1];
		try {

			in_file = openFileInput("config");

			try {
				in_file.read(buffer_bytes);
				in_file.close();
				nIsMute = buffer_bytes[0];
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			nIsMute = 0;
		} // end of catch
		return (nIsMute == 0) ? false : true;
	}

	/**
	 * Does nothing until the stage has ended; after that, any touch or key press saves results and
	 * finishes.
	 */
	@Override
	public void onUserInteraction() {

		// Si l'étape est terminée
		if (mRenderView.mBiker.flag_end_stage) {
			FileInputStream in_file;
			// Indexed by stage minus one, so only stages 1 to 20 fit; only the current stage's
			// slot is filled.
			String[] mStageResult = new String[20];
			// At most 20 bytes are read; unread bytes stay zero and end up in a token after the
			// last '#', which is ignored.
			byte[] buffer_bytes = new byte[20];
			String sData_to_read;
			double fTimeSaved; 
			String sData_to_save;

			// Indexation du résulat de l'étape
			mStageResult[Integer.valueOf(mStageString) - 1] = String
					.valueOf(mRenderView.mBiker.time_end);

			// Ouverture du fichier de resultat d'étape
			try {

				in_file = openFileInput("datastage" + mStageString);

				try {
					sData_to_read = "";
					in_file.read(buffer_bytes);
					in_file.close();

					for (int i = 0; i < buffer_bytes.length; i++) {
						sData_to_read += (char) buffer_bytes[i];
					}

					// Records have the form "time#level#", e.g. "83.5#3#" gives a saved time of
					// 83.5.
					String[] sScoreSaved = sData_to_read.split("#");

					fTimeSaved = Float.valueOf(sScoreSaved[0]);
					Integer.valueOf(sScoreSaved[1]);
					
					
					// Si le temps réalisé est plus rapide que le temps sauvegardé,
					// on met à jour le fichier
					if (fTimeSaved > mRenderView.mBiker.time_end) {
						// Only a smaller, faster time replaces the record; the level stored with
						// it is the current fLevel truncated to an int.
						sData_to_save = "";
						sData_to_save += mStageResult[Integer
								.valueOf(mStageString) - 1] + "#";
						sData_to_save += (int) mRenderView.mBiker.fLevel + "#";

						try {
							FileOutputStream out_file;
							out_file = openFileOutput("datastage" + mStageString,
									Context.MODE_PRIVATE);

							try {
								out_file.write(sData_to_save.getBytes());
								out_file.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
										
				} catch (IOException e) { e.printStackTrace(); }
				

			} catch (FileNotFoundException e) {

				e.printStackTrace();

				// With no record yet, this first result is written unconditionally.
				sData_to_save = "";
				sData_to_save += mStageResult[Integer.valueOf(mStageString) - 1]
						+ "#";
				sData_to_save += (int) mRenderView.mBiker.fLevel + "#";

				try {
					FileOutputStream out_file = openFileOutput("datastage"
							+ mStageString, Context.MODE_PRIVATE);

					try {
						out_file.write(sData_to_save.getBytes());
						out_file.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				} catch (FileNotFoundException e2) {
					e2.printStackTrace();
				}

			}

			
			// Mises à jour du joueur
			try {

				// Opened in MODE_PRIVATE, so the file is overwritten, not appended to.
				FileOutputStream out_file_player = openFileOutput("player",
						Context.MODE_PRIVATE);

				// Sauvegarde de la distance avec une somme de contrôle simple
				int nKey = 14;
				// New total is the stored total plus the distance covered in this stage.
				int nDistance = mRenderView.mBiker.nTotalDistance + mRenderView.GetDistanceStage();
				int nCRC;
				String s;

				if (!IS_LITE_MODE) {
					// The checksum is the distance times 14, e.g. 45 is written as "45#630#".
					nCRC = (nDistance * nKey);
					s = "";
					s += nDistance + "#";
					s += nCRC + "#";
					try {
						out_file_player.write(s.getBytes());
						out_file_player.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}					
				}else{
					// En mode Lite, on ne peut dépasser les 60km !!
					if (nDistance < 60) {					
						// Under the lite cap, the distance is saved unchanged.
						nCRC = (nDistance * nKey);
						s = "";
						s += nDistance + "#";
						s += nCRC + "#";
						try {
							out_file_player.write(s.getBytes());
							out_file_player.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}else{
						// On fixe la distance maximum à 60Km
						// On ne fixe pas les caractéristiques 
						nDistance = 60;
						// Any distance of 60 or more is saved as "60#840#".
						nCRC = (nDistance * nKey);
						s = "";
						s += nDistance + "#";
						s += nCRC + "#";
						try {
							out_file_player.write(s.getBytes());
							out_file_player.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}					
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			
			// Runs after the saves whether or not they succeeded.
			finish();
		}
	}

	/**
	 * Each slider move updates the activity's progress value and sends the same value to the
	 * render thread as the target power.
	 */
	private MentalSlider.OnProgressChangeListener changeListener = new MentalSlider.OnProgressChangeListener() {
		public void onProgressChanged(View v, int progress) {
			setProgress(progress);
			mRenderThread.setPuissanceConsigne(progress);
		} // end of onProgressChanged
	}; // end of MentalSlider.OnProgressChangeListener changeListener

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);
		// One player is shared by all six buttons and released in onDestroy.
		mp = MediaPlayer.create(getBaseContext(), R.raw.button_click_v2);

		// Lecture du "volume " gérant le Mute
		if (IsMute()) {
			bIsMute = true;
		} else {
			bIsMute = false;
		}

		Bundle extras = realbike.this.getIntent().getExtras();
		// Expected to be a decimal string; it is parsed for the switch and for setStage, and used
		// as the suffix of the stage file name.
		mStageString = extras.getString("StageNumber");

		// En fonction de l'étape choisi, on défini le nombre de ravito
		switch (Integer.valueOf(mStageString)) {
		case 1:
			nbre_resource_water = 2;
			nbre_resource_sugar = 1;
			nbre_resource_boost = 2;
			break;
		case 2:
			nbre_resource_water = 2;
			nbre_resource_sugar = 2;
			nbre_resource_boost = 2;
			break;
		case 3:
			nbre_resource_water = 2;
			nbre_resource_sugar = 2;
			nbre_resource_boost = 2;
			break;
		case 4:
			nbre_resource_water = 2;
			nbre_resource_sugar = 4;
			nbre_resource_boost = 3;
			break;
		case 5:
			nbre_resource_water = 2;
			nbre_resource_sugar = 4;
			nbre_resource_boost = 3;
			break;
		case 6:
			nbre_resource_water = 3;
			nbre_resource_sugar = 5;
			nbre_resource_boost = 4;
			break;
		case 7:
			nbre_resource_water = 6;
			nbre_resource_sugar = 10;
			nbre_resource_boost = 9;
			break;
		case 8:
			nbre_resource_water = 8;
			nbre_resource_sugar = 13;
			nbre_resource_boost = 12;
			break;
		case 9:
			nbre_resource_water = 8;
			nbre_resource_sugar = 14;
			nbre_resource_boost = 12;
			break;
		// Stages outside 1 to 9 get no supplies, so the supply buttons only play their sound.
		default:
			nbre_resource_water = 0;
			nbre_resource_sugar = 0;
			nbre_resource_boost = 0;
			break;
		}

		// Positionnement du slider
		mMentalSlider = (MentalSlider) findViewById(R.id.mentalslider);
		mMentalSlider.setOnProgressChangeListener(changeListener);
		mMentalSlider.setProgressDrawable(getResources().getDrawable(
				R.drawable.progressmental));

		// Récupération des sprites
		mButtonPignonUp = (Button) findViewById(R.id.ButtonPignonUp);
		mButtonPignonDown = (Button) findViewById(R.id.ButtonPignonDown);

		mButtonPlateau = (Button) findViewById(R.id.ButtonPlateau);
		mButtonWater = (Button) findViewById(R.id.ButtonWater);
		mButtonSugar = (Button) findViewById(R.id.ButtonSugar);
		mButtonBoost = (Button) findViewById(R.id.ButtonBoost);

		// Activation des boutons Virtuels
		// ===============================
		mButtonPignonUp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!bIsMute)
					mp.start();
				// Gear and chainring changes go straight to the render thread and have no stock
				// limit.
				mRenderThread.setPignonUp();
			}
		});
		mButtonPignonDown.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!bIsMute)
					mp.start();
				mRenderThread.setPignonDown();

			}
		});
		mButtonPlateau.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!bIsMute)
					mp.start();
				mRenderThread.setPlateau();
			}
		});

		// Index des ravitos: 0 = eau, 1 = sucre, 2 = boost
		mButtonWater.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!bIsMute)
					mp.start();
				// At zero stock the click still plays its sound but sends no food; food index 0 is
				// water.
				if (nbre_resource_water > 0) {
					nbre_resource_water--;
					mButtonWater.setText(String.valueOf(nbre_resource_water));
					mRenderThread
							.setFood(0);
				}
			}
		});
		// Shows the starting stock before any click.
		mButtonWater.setText(String.valueOf(nbre_resource_water));

		mButtonSugar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!bIsMute)
					mp.start();
				// Food index 1 is sugar, spent the same way as water.
				if (nbre_resource_sugar > 0) {
					nbre_resource_sugar--;
					mButtonSugar.setText(String.valueOf(nbre_resource_sugar));
					mRenderThread
							.setFood(1);
				}
			}
		});
		mButtonSugar.setText(String.valueOf(nbre_resource_sugar));

		mButtonBoost.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!bIsMute)
					mp.start();
				// Food index 2 is boost, spent the same way as water.
				if (nbre_resource_boost > 0) {
					nbre_resource_boost--;
					mButtonBoost.setText(String.valueOf(nbre_resource_boost));
					mRenderThread
							.setFood(2);
				}
			}
		});
		mButtonBoost.setText(String.valueOf(nbre_resource_boost));

		// Récupération de la surface de simulation.
		mRenderView = (RenderView) findViewById(R.id.render);
		// Every slider and button handler sends its commands to this thread.
		mRenderThread = mRenderView.getThread();

		mRenderThread.setStage(Integer.valueOf(mStageString));
		// Rider characteristics come from the intent; Bundle.getInt returns 0 for a missing key.
		mRenderThread.setCaract(extras.getInt("Force"),
				extras.getInt("Velocity"), extras.getInt("Endurance"),
				extras.getInt("Distance"));

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Halts the simulation while the activity is not in the foreground.
		mRenderView.getThread().pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A pause that kept the surface has no surfaceCreated to restart the simulation.
		mRenderView.getThread().unpause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the shared click sound player.
		mp.release();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
