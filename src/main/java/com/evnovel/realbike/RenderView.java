/*
 * Simulates and draws a cycling stage on an Android SurfaceView. The view holds all simulation and
 * display state, and its inner RenderThread loops: it locks the surface canvas and, while running,
 * calls updatePhysics and then doDraw. updatePhysics only runs once the stage has been started by
 * setPuissanceConsigne. updatePhysics turns wall-clock time into wheel rotation, distance,
 * cadence, heart rate, energy gauges and a smoothed slope, and every 100 ms solves a cubic for
 * speed from the rider's available power. doDraw paints the scrolling background, the tilted
 * ground, the bike sprites, the gauges and the text from those same fields. The surface callbacks
 * start the thread, build a new one when the previous thread has terminated, and stop and join it
 * on destroy, while callers push power, gears, food and stage settings through the thread's
 * setters.
 */
package com.evnovel.realbike;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Registers itself as the callback of its own SurfaceHolder. Every simulation field lives on this
 * outer object, so a recreated RenderThread carries on with the same distance, time and energy
 * values.
 */
class RenderView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Replaced in surfaceCreated when the previous thread has terminated, so getThread can return
	 * a different instance after the surface is recreated.
	 */
	private RenderThread thread;
	
	/**
	 * Wall-clock timestamps in ms from System.currentTimeMillis. They are set on the first physics
	 * step and moved forward by the pause length when a resume is flagged.
	 */
	private long mStartTime;
	private long mLastTime;
	private long mLastFrameCyclist;
	private long mLastFrameWheel;
	private long mlastupdateFC_NRJ;
	private long mlastFC;
	/**
	 * The two biker-physics timers start at 0, so their first checks in updatePhysics pass at
	 * once. They are not among the timestamps shifted after a pause, so their next check also
	 * fires immediately after a resume.
	 */
	private long mlastupdateBikerPhysics;
	private long mlastupdateBikerPhysics2;
	/**
	 * Set by surfaceCreated on a recreated thread and by unpause. It is consumed and cleared by
	 * the next updatePhysics call, which shifts the timers over the gap.
	 */
	private boolean flag_resume_thread = false;
	
	/**
	 * All three are recomputed on every CalculVitesse call; see that method for how each is built.
	 */
	private double coeff_air;
	private double coeff_gravitation;
	private double coeff_pneu;
	
	/**
	 * Field initializers run after the super(context, attrs) call, so getContext() already returns
	 * the view's context here.
	 */
	public Stage mStage = new Stage(getContext());
	
	public Biker mBiker = new Biker();
	
	/**
	 * puissance_consigne is the latest target power. The 20-slot ring feeds
	 * puissance_consigne_moy, the mean that updatePhysics passes to mBiker.UpdatePuissance.
	 */
	private double puissance_consigne = 0;
	private double[] puissance_consigne_tab = new double[20];
	private int index_puissance_consigne_tab = 0;
	private double puissance_consigne_moy = 0;

	/**
	 * Starts at the biker's resting value and is replaced by GetFCcible whenever a power target is
	 * set or the stage ends.
	 */
	private int FC_consigne = mBiker.FCrepos;
	
	/**
	 * Scale between real metres and screen units: distance_velo_simu = distance_velo_reel * 0.33 /
	 * 1.69, so 100 m of riding moves the scene by about 19.53 units.
	 */
	private double taille_velo_ecran =0.33;//0.33
	private double taille_velo_reel = 169;
	/**
	 * Added to the rider's weight in both the rolling and the gravity coefficients.
	 */
	private double poids_velo = 9.5;
	
	private double distance_velo_simu = 0;
	private double distance_velo_reel = 0;//m
	private double vitesse_velo_reel = 0;//km/h
	private double vitessemoy_velo_reel = 0;//km/h
	private double pentemoy_pourcent = 0;
	/**
	 * Ring of slope samples indexed by whole metres modulo 50. Its mean, pentemoy_pourcent, drives
	 * the speed solve, the ground tilt and the displayed slope.
	 */
	private static final int SIZE_TAB_PENTE = 50;
	private double[] pente_pourcent = new double[SIZE_TAB_PENTE];
	private int index_pente = 0;
	/**
	 * Only read by CalculVitesse. Nothing in this class changes it, so the lowest air-density band
	 * applies.
	 */
	private double altitude_reelle = 100; //m
	
	/**
	 * Rear cog and chainring tooth counts. The setters step the cog through
	 * 12-13-14-15-16-17-19-21-24-27 and toggle the chainring between 34 and 50.
	 */
	private int pignon = 16;
	private int plateau = 50;

	/**
	 * 0 or 1, selecting the dark or the lit heart sprite in mCoeur.
	 */
	private int index_coeur = 0;
	
	/**
	 * Milliseconds since the stage start, excluding pauses. It stops advancing once
	 * mBiker.flag_end_stage is set.
	 */
	private int time_elapsed = 0;//ms
	
	private Bitmap mGroundImage;	
	private Bitmap mWheel;
	private Bitmap mJauge;
	private Bitmap mJaugeSprint;
	private Bitmap mJaugeSugar;
	private Bitmap mJaugeFat;
	private Bitmap mJaugeWater;
	private Bitmap mJaugeXP_contour;
	private Bitmap mJaugeXP_interieur;
	private Bitmap mStartMessage;
	
	private double cadence_temp = 0;
		
	/**
	 * Scratch values reused by doDraw when formatting time and speed text.
	 */
	int time_min = 0;
	int time_sec = 0;
	int time_cent = 0;
	float vitesse_temp = 0;
	
	// Variable pour l'animation des roues
	private double rotation_roues = 0; //Angle de rotation des roues
	/**
	 * Previous wheel angle, compared with the new one to detect a wrap past 360 degrees when
	 * adding distance.
	 */
	private double old_rotation_roues = 0; //Angle de rotation precedent des roues
	/**
	 * Milliseconds per full wheel turn, derived from speed in updatePhysics.
	 */
	private double periode_roues = 0; //période de rotation des roues en ms
	
	//Offset de rotation du sol
	private double offset_ground = 0;
	
	//Flag de premier lancement
	private boolean first_start = true;
	
	/**
	 * Twelve pedalling frames each. index_animation_cyclist cycles 0..11, and the same index picks
	 * the left- and right-side sprite.
	 */
	private Bitmap[] mCyclistR = new Bitmap[12];
	private Bitmap[] mCyclistL = new Bitmap[12];
	private int index_animation_cyclist = 0;
	
	private Bitmap[] mCoeur = new Bitmap[2];
	
    /**
     * Plain int fields rather than constants. mMode is read by run and written by pause and
     * unpause.
     */
    private int STATE_RUNNING = 0;
    private int STATE_PAUSE = 1;
	private int mMode = STATE_RUNNING;
	
	
    /**
     * The thread is created here but only started in surfaceCreated. Starting it needs a valid
     * surface, and Java forbids starting a Thread twice.
     */
    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        // create thread only; it's started in surfaceCreated()
        thread = new RenderThread(holder, context);

        for (int i=0; i<puissance_consigne_tab.length;i++){
        	puissance_consigne_tab[i] = 0;
        }
        for (int i=0; i<pente_pourcent.length;i++){
        	pente_pourcent[i] = 0;
        }

        setFocusable(true); 
    }
    
    /**
     * Converts metres to whole hundreds of metres, truncating: 2350 m gives 23. This is the same
     * unit doDraw adds to mBiker.nTotalDistance for the level.
     */
    public int GetDistanceStage(){
    	return (int) (distance_velo_reel/100);
    }
    
    public RenderThread getThread() {
        return thread;
    }

    /**
     * Forwards the new size under the holder lock, so a frame never uses a half-updated width and
     * height.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        thread.setSurfaceSize(width, height);
    }

    /**
     * A terminated Thread cannot be started again. In that case a new RenderThread is built, which
     * also reloads every bitmap.
     */
    public void surfaceCreated(SurfaceHolder holder) {

        if(thread.getState() == Thread.State.TERMINATED)
        {
        	// Makes the first physics step on the new thread shift all timers by the time the
        	// surface was gone, so the timer and average speed skip that gap.
        	flag_resume_thread = true;
            thread = new RenderThread(getHolder(), getContext());
            thread.setRunning(true);
            thread.start();
            // surfaceDestroyed left mMode at STATE_PAUSE, and mMode lives on the outer view, so
            // this unpause on the new thread puts it back to running.
            thread.unpause();
        }
        else
        {
            // First creation: the thread made in the constructor has not been started yet.
            thread.setRunning(true);
            thread.start();
        }
    }

    /**
     * Clearing mRun ends the loop after its current frame. The join is retried through
     * interruptions so that this method returns only after the thread has stopped touching the
     * surface.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        thread.setRunning(false);
        // Leaves mMode at STATE_PAUSE, which the recreated thread's unpause in surfaceCreated
        // relies on.
        thread.pause();
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }


	/**
	 * Loads the bitmaps into the outer view's fields, exposes the setters callers use to feed
	 * power, gears, food and stage data, and runs the draw/physics loop.
	 */
	class RenderThread extends Thread {
		
	    private SurfaceHolder mSurfaceHolder;
	    private Handler mHandler;
	    private Context mContext;
	
	    /**
	     * Stay at 1 until surfaceChanged reports the real size; every on-screen rectangle is a
	     * fraction of these.
	     */
	    private int mCanvasHeight = 1;
	    private int mCanvasWidth = 1;
	
	    private boolean mRun = false;
	
	    /**
	     * Decodes every image at full resolution (inSampleSize 1). Only the left-side frames 0–5
	     * and 11 are loaded, and these are the only indices doDraw ever draws from mCyclistL.
	     */
	    public RenderThread(SurfaceHolder surfaceHolder, Context context) {
	        mSurfaceHolder = surfaceHolder;
	        mContext = context;
	        
	        Resources res = context.getResources();
	        BitmapFactory.Options opt = new BitmapFactory.Options();
	        opt.inSampleSize = 1;
	        opt.inPurgeable = true;

	        mGroundImage = BitmapFactory.decodeResource(res, R.drawable.ground_jpg,opt);
	        
	        // Affectation des images a mCyclistR et mCyclistL
	        mCyclistR[0] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_r1,opt);
	        mCyclistR[1] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_r2,opt);
	        mCyclistR[2] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_r3,opt);
	        mCyclistR[3] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_r4,opt);
	        mCyclistR[4] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_r5,opt);
	        mCyclistR[5] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_r6,opt);
	        mCyclistR[6] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_r7,opt);
	        mCyclistR[7] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_r8,opt);
	        mCyclistR[8] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_r9,opt);
	        mCyclistR[9] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_r10,opt);
	        mCyclistR[10] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_r11,opt);
	        mCyclistR[11] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_r12,opt);
	        
	        mCyclistL[0] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_l1,opt);
	        mCyclistL[1] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_l2,opt);
	        mCyclistL[2] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_l3,opt);
	        mCyclistL[3] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_l4,opt);
	        mCyclistL[4] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_l5,opt);
	        mCyclistL[5] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_l6,opt);
	        mCyclistL[11] = BitmapFactory.decodeResource(res, R.drawable.animation_cyclist_l12,opt);
	        
	        mWheel = BitmapFactory.decodeResource(res, R.drawable.roue);
	               
	        mJauge = BitmapFactory.decodeResource(res, R.drawable.barre_progression);
	        mJaugeSprint = BitmapFactory.decodeResource(res, R.drawable.barreprogression_sprint);
	        mJaugeSugar = BitmapFactory.decodeResource(res, R.drawable.barreprogression_sugar);
	        mJaugeFat = BitmapFactory.decodeResource(res, R.drawable.barreprogression_fat);
	        mJaugeWater = BitmapFactory.decodeResource(res, R.drawable.barreprogression_water);
	        
	        mCoeur[1] = BitmapFactory.decodeResource(res, R.drawable.coeur_on,opt);	        
	        mCoeur[0] = BitmapFactory.decodeResource(res, R.drawable.coeur_off,opt);
	        
	        mJaugeXP_contour = BitmapFactory.decodeResource(res, R.drawable.barrexp_contour,opt);	
	        mJaugeXP_interieur = BitmapFactory.decodeResource(res, R.drawable.barrexp_interieur,opt);	
	        
	        mStartMessage = BitmapFactory.decodeResource(res, R.drawable.setpower,opt);

	    }
	    
	    //Actualise la vitesse du velo
		public void setSpeed(double v){
			// CalculVitesse assigns vitesse_velo_reel on every 100 ms physics step, so a value set
			// here lasts only until the next solve.
			vitesse_velo_reel = v;
		}
		
		//Actualise la PUISSANCE du velo
		public void setPuissanceConsigne(double p){
			// The first call sets mStage.mflagStart. From then on run calls updatePhysics, and the
			// blinking start image stops.
			mStage.mflagStart = true;
			
			// Once the stage has ended any requested power is stored as 0, so the heart-rate
			// target falls to the zero-power value.
			if (mBiker.flag_end_stage){
				puissance_consigne = 0;
			}
			else{
				puissance_consigne = p;
			}
			FC_consigne = mBiker.GetFCcible(puissance_consigne);
		}
		
		// Accesseur de changement de vitesse               
		public void setPignonUp(){
			// Moves to the next smaller cog. At 12, or at any value outside the list, pignon is
			// unchanged. A smaller cog lowers the cadence computed for the same speed: at 30 km/h
			// on the 50 chainring, 16 gives about 76.4 rpm and 15 about 71.7.
			switch (pignon){
				case 13 :
					pignon = 12;
					break;
				case 14 :
					pignon = 13;
					break;
				case 15 :
					pignon = 14;
					break;
				case 16 :
					pignon = 15;
					break;
				case 17 :
					pignon = 16;
					break;
				case 19 :
					pignon = 17;
					break;
				case 21 :
					pignon = 19;
					break;
				case 24 :
					pignon = 21;
					break;
				case 27 :
					pignon = 24;
					break;
				default:
					break;
			}
		}
			
		/**
		 * Moves to the next larger cog. 27, or any unlisted value, is left unchanged.
		 */
		public void setPignonDown(){
			switch (pignon){
				case 12 :
					pignon = 13;
					break;
				case 13 :
					pignon = 14;
					break;
				case 14 :
					pignon = 15;
					break;
				case 15 :
					pignon = 16;
					break;
				case 16 :
					pignon = 17;
					break;
				case 17 :
					pignon = 19;
					break;
				case 19 :
					pignon = 21;
					break;
				case 21 :
					pignon = 24;
					break;
				case 24 :
					pignon = 27;
					break;
				default:
					break;
			}
		}
		
		/**
		 * Any value other than 34 becomes 34, so starting from 50 the first call selects 34 and
		 * the next returns to 50.
		 */
		public void setPlateau(){
			if (plateau == 34)
			{
				plateau = 50;
			}
			else
			{
				plateau = 34;
			}
		}
		
		// Accesseurs de nourriture
		public void setFood(int type){
			// Sets a pending amount rather than adding to it, so a second call before the first
			// has been absorbed restarts at the fixed amount. updatePhysics moves it into the
			// matching gauge every 500 ms. Unknown types do nothing.
			switch (type){
				// water
			    case 0:
			    	mBiker.quantite_new_nrj_water = 50;
			    	break;
			    // sugar
			    case 1:
			    	mBiker.quantite_new_nrj_sugar = 75;
			    	break;
			    // boost
			    case 2:
			    	mBiker.quantite_new_nrj_boost = 75;
			    	break;
			    default:
			    	break;
			}
		}
	    
		//Calcul de la vitesse en condition reelles
		private void CalculVitesse(){
			
			// Builds the air, rolling and gravity coefficients and solves the power balance P =
			// 1.02*coeff_air*(v/3.6)^3 + (coeff_pneu+coeff_gravitation)*(v/3.6) for v in km/h,
			// with P = mBiker.puissance_disponible. Each band below is a separate if, and exactly
			// one matches any altitude.
			double Rho = 0;
			double S = 0;
			double Cd = 0;
			double Cr = 0;
			
			//Densite de l'air : 1.225 sous 500 m, 1.167 a 500 m, 1.111 a 1000 m, 1.057 a 1500 m, 1.007 a 2000 m, 0.957 a partir de 2500 m
			if (altitude_reelle < 500)
			{
				Rho = 1.225;
			}
			if ((altitude_reelle >= 500) && (altitude_reelle < 1000)) 
			{
				Rho = 1.167;
			}
			if ((altitude_reelle >= 1000) && (altitude_reelle < 1500)) 
			{
				Rho = 1.111;
			}
			if ((altitude_reelle >= 1500) && (altitude_reelle < 2000)) 
			{
				Rho = 1.057;
			}
			if ((altitude_reelle >= 2000) && (altitude_reelle < 2500)) 
			{
				Rho = 1.007;
			}
			if ((altitude_reelle >= 2500)) 
			{
				Rho = 0.957;
			}
					
			// Frontal area from a height band plus 0.005 per kg over that band's reference weight.
			// For 178 cm and 72 kg: 0.425 + 2*0.005 = 0.435, then 0.46 with the bike added. With
			// Rho 1.225 that gives coeff_air = 0.5*1.225*0.46*0.812 ≈ 0.229.
			if ((mBiker.taille_cycliste > 190))
			{
				S = 0.5+(mBiker.poids_cycliste - 85)*0.005; 
			}
			if ((mBiker.taille_cycliste <= 190) && (mBiker.taille_cycliste > 185))
			{
				S = 0.475+(mBiker.poids_cycliste - 80)*0.005; 
			}			
			if ((mBiker.taille_cycliste <= 185) && (mBiker.taille_cycliste > 180))
			{
				S = 0.45+(mBiker.poids_cycliste - 75)*0.005; 
			}
			if ((mBiker.taille_cycliste <= 180) && (mBiker.taille_cycliste > 175))
			{
				S = 0.425+(mBiker.poids_cycliste - 70)*0.005; 
			}	
			if ((mBiker.taille_cycliste <= 175) && (mBiker.taille_cycliste > 170))
			{
				S = 0.4+(mBiker.poids_cycliste - 65)*0.005; 
			}	
			if ((mBiker.taille_cycliste <= 170) && (mBiker.taille_cycliste > 165))
			{
				S = 0.375+(mBiker.poids_cycliste - 60)*0.005; 
			}			
			if ((mBiker.taille_cycliste <= 165))
			{
				S = 0.35+(mBiker.poids_cycliste - 55)*0.005; 
			}
			
			//Rajout de la surface velo
			S = S + 0.025;
			
			Cd = 0.812;
			
			//calcul coeff_air
			coeff_air = 0.5*Rho*S*Cd;
			
			//Coefficient de roulement selon le revetement du sol
			if (mStage.type_surfarce == 0)
			{
				// Surface types 0 to 5 map to 0.001..0.006. Any other value leaves Cr at 0, and
				// the rolling term vanishes.
				Cr = 0.001;
			}
			if (mStage.type_surfarce == 1)
			{
				Cr = 0.002;
			}
			if (mStage.type_surfarce == 2)
			{
				Cr = 0.003;
			}
			if (mStage.type_surfarce == 3)
			{
				Cr = 0.004;
			}
			if (mStage.type_surfarce == 4)
			{
				Cr = 0.005;
			}
			if (mStage.type_surfarce == 5)
			{
				Cr = 0.006;
			}
			
			
			//calcul coeff_pneu
			coeff_pneu = 9.81*Cr*(mBiker.poids_cycliste + poids_velo);
			
			//calcul coeff_gravitation
			coeff_gravitation = 9.81*(mBiker.poids_cycliste + poids_velo)*(pentemoy_pourcent/100);
			
			// Uphill or flat: both linear coefficients are non-negative, so p >= 0.
			if(pentemoy_pourcent >= 0)
			{
				//Resolution de l'equation cubique en V (methode de Cardan)
				double p = 0;
				double q = 0;
				double p_cube = 0;
				double q_carre = 0;
				
				double A,B = 0;
				
				// Dividing the balance by 1.02*coeff_air/3.6^3 gives v^3 + p*v - q = 0. Its real
				// root is cbrt(q/2 + s) - cbrt(s - q/2) with s = sqrt(q^2/4 + p^3/27).
				p = ((coeff_pneu+coeff_gravitation)/3.6)/(1.02*coeff_air/(3.6*3.6*3.6));
				q = mBiker.puissance_disponible/(1.02*coeff_air/(3.6*3.6*3.6));
				
				q_carre = Math.pow(q,2);		
				p_cube = Math.pow(Math.abs(p),3);	
				
				// With p >= 0, s is at least q/2, so A is non-negative, and B is made positive
				// with abs. Math.pow returns NaN for a negative base with a 1/3 exponent, so both
				// cube roots here stay real.
				A = (-q/2) + Math.sqrt((q_carre/4) + (p_cube/27));				
				B = -q/2 - Math.sqrt((q_carre/4) + (p_cube/27));
				B = Math.abs(B);
				
				vitesse_velo_reel = Math.pow(B, (double) 1/3) - Math.pow(A,(double) 1/3);
				
			}
			else //Descente
			{
				//Resolution de l'equation cubique en V (methode de Cardan)
				double p = 0;
				double q = 0;
				double p_cube = 0;
				double q_carre = 0;
				
				double A, B = 0;
				
				// Downhill: coeff_gravitation is negative and q is built with the opposite sign,
				// so -q/2 is positive for positive available power.
				p = ((coeff_pneu+coeff_gravitation)/3.6)/(1.02*coeff_air/(3.6*3.6*3.6));
				q = -mBiker.puissance_disponible/(1.02*coeff_air/(3.6*3.6*3.6));
				
				q_carre = Math.pow(q,2);		
				p_cube = Math.pow(Math.abs(p),3);			
				
				// The abs inside the square root keeps it defined when p is negative enough to
				// make the sum negative.
				A = -q/2 + Math.sqrt(Math.abs(q_carre/4 + p_cube/27));
				
				A = Math.pow(A, (double) 1/3);				
				
				B = -q/2 + Math.sqrt(Math.abs(q_carre/4 + p_cube/27));
				
				B = Math.pow(B, (double) 1/3);
				
				// A NaN root is turned into a speed of 0 rather than carried into the distance
				// integration.
				if (Float.isNaN((float)A))
					A = 0;
				
				if (Float.isNaN((float)B)) {
				}
				
				vitesse_velo_reel = A;
			}	
		}
	
		/**
		 * Forwarded to the stage, which supplies the stage length, the slope table, the surface
		 * type and the bitmaps used elsewhere.
		 */
		public void setStage(int numStage){
			mStage.setStage(numStage);
		}
		
		//Accesseur de configuration machine
		public void setCaract(int refForce, int refVelocity, int refEndurance, int refTotalDistance){
			// Forwarded to mBiker.InitBiker, which sets the rider data the physics and the level
			// display read.
			mBiker.InitBiker(refForce,refVelocity,refEndurance,refTotalDistance);
		}	
		
		//demarrage
		public void doStart() {
			synchronized (mSurfaceHolder) {
			}
		}
		
		//Mise en pause
		public void pause() {
			// Only running becomes paused. run then skips physics and drawing, and the timers do
			// not advance until unpause and the next step shift them.
			if(mMode == STATE_RUNNING) {
				mMode = STATE_PAUSE;
			}
		}
		
		//Reprise
		public void unpause() {
			// A call while already running does nothing, so the resume flag is not set.
			if(mMode == STATE_PAUSE) {
				// The next physics step shifts the timers past the pause.
				flag_resume_thread = true;
				mMode = STATE_RUNNING;
			}
		}
		
		/**
		 * The loop has no sleep, so its pace is set by lockCanvas and unlockCanvasAndPost. Physics
		 * and drawing happen under the holder lock, the same lock setSurfaceSize takes.
		 */
		@Override
	    public void run() {

			Canvas c = null;
	        while (mRun) {
	            c = null;
	            try {
	                c = mSurfaceHolder.lockCanvas(null);
	                synchronized (mSurfaceHolder) {
	                	if (mMode == STATE_RUNNING) {
	                		if(mStage.mflagStart == true){
	                			updatePhysics();
	                		}
	                		doDraw(c);
	                	}
	                }
	            } finally {
	                // The canvas is posted only when the lock succeeded, and the finally block
	                // posts it even if drawing throws.
	                if (c != null) {
	                    mSurfaceHolder.unlockCanvasAndPost(c);
	                }
	            }
	        }
	    }

		/**
		 * Order matters. The background is drawn first, then the canvas is rotated by the slope
		 * for the ground, the left-leg sprite, the wheels (each in its own save/restore) and the
		 * right-leg sprite on top. The tilt is removed before the map, gauges and text are drawn.
		 */
		private void doDraw(Canvas canvas) {
			
			Paint paint = new Paint(); 
			paint.setAntiAlias(true);

			// A 280x280 pixel window that slides across the stage background image as distance
			// grows.
			Rect mRectSrcBackground = new Rect((int)(distance_velo_simu*mStage.mDistance_stage_canvas), 0, (int)(280 + distance_velo_simu*mStage.mDistance_stage_canvas), 280);
			Rect mRectDestBackground = new Rect(0,0,mCanvasWidth,mCanvasHeight);
			canvas.drawBitmap(mStage.mBitmapGround, mRectSrcBackground, mRectDestBackground, null);
			
			canvas.save();
			
			// Stays below 14, and the ground rectangle is 15 canvas widths wide and shifted left
			// by that many widths, so its right edge stays past the screen. At offset 13.9 it
			// spans -13.9W to 1.1W.
			offset_ground = (distance_velo_simu % 14);
			
			Rect mRectDestGround = new Rect((int)(-offset_ground*mCanvasWidth),(int)(mCanvasHeight*0.7),(int)(-offset_ground*mCanvasWidth + mCanvasWidth*15),mCanvasHeight + 50);
			// Angle = atan(slope/100) in degrees, negated. A 5% slope gives about -2.86 degrees.
			canvas.rotate(-(float) Math.toDegrees(Math.atan(pentemoy_pourcent/100)),(float) (mCanvasHeight*0.75) , mCanvasWidth/2);
			canvas.drawBitmap(mGroundImage, null, mRectDestGround, paint);
			
			Rect mRectDestBike = new Rect((int)(0.33*mCanvasWidth + mCanvasWidth*0.0578), (int)(mCanvasHeight*0.72 - 0.3*mCanvasWidth),(int)(0.33*mCanvasWidth + mCanvasWidth*0.2895),(int)(mCanvasHeight*0.72));
					
			// Only indices 0–5 and 11 have a left-side frame loaded; for the rest only the
			// right-side sprite is drawn.
			if (( index_animation_cyclist <= 5) ||(index_animation_cyclist == 11))
				canvas.drawBitmap(mCyclistL[index_animation_cyclist], null, mRectDestBike, paint);
			
			//Wheel 1
	        canvas.save();

	        Rect mRectDestRearWheel = new Rect((int)(0.33*mCanvasWidth),(int)(mCanvasHeight*0.72 - 0.1292*mCanvasWidth),(int)(0.33*mCanvasWidth + 0.13*mCanvasWidth),(int)(mCanvasHeight*0.72) );
	        
	        // Each wheel turns by the same angle about its own rectangle's centre. The
	        // save/restore pair keeps this rotation from reaching the next draw.
	        canvas.rotate((float) rotation_roues,mRectDestRearWheel.centerX()+0.1f,mRectDestRearWheel.centerY()+0.5f);  
	        canvas.drawBitmap(mWheel, null, mRectDestRearWheel, paint);

	        canvas.restore();
	        
	        //Wheel 2
	        canvas.save();

	        Rect mRectDestFrontWheel = new Rect((int)(0.525*mCanvasWidth),(int)(mCanvasHeight*0.72 - 0.1292*mCanvasWidth),(int)(0.525*mCanvasWidth+0.13*mCanvasWidth),(int)(mCanvasHeight*0.72));
	        canvas.rotate((float) rotation_roues,mRectDestFrontWheel.centerX()+0.1f,mRectDestFrontWheel.centerY()+0.5f);  
	        canvas.drawBitmap(mWheel, null, mRectDestFrontWheel, paint);
	        
	        canvas.restore();
			
	        canvas.drawBitmap(mCyclistR[index_animation_cyclist], null, mRectDestBike, paint);

	        //ecriture pente
	        paint.setColor(Color.CYAN);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setAntiAlias(true);
	        paint.setTextSkewX(-0.25f);
	        paint.setShadowLayer(1, 1, 1, 0xFF888888);
	        paint.setTextSize(16);
	        
	        // Truncates to one decimal toward zero: 3.47 becomes 3.4 and -2.36 becomes -2.3.
	        float pente_display = (float)((int)(((float)pentemoy_pourcent)*10)) / 10;
	        
	        canvas.drawText(pente_display + "%", (float)(0.8*mCanvasWidth), (float)(0.69*mCanvasHeight), paint);
	        
			// Matches the first save, removing the slope rotation for everything drawn after this.
			canvas.restore();

			//Canvas local parcours
			Rect mRectDestMap = new Rect((int)(0.05*mCanvasWidth), (int)(0.3*mCanvasHeight),(int)(0.235*mCanvasWidth),(int)(0.6*mCanvasHeight));
			canvas.drawBitmap(mStage.mBitmapMapBackground, null, mRectDestMap, paint);
			
			// The foreground map is revealed in proportion to progress. At 12.5 km of 50 km the
			// fraction is 0.25, so the destination ends at 0.09625*width and the source is 25 of
			// 100 pixels wide.
			mRectDestMap.set((int)(0.05*mCanvasWidth), (int)(0.3*mCanvasHeight),(int)((0.05+0.185*((distance_velo_reel/1000)/mStage.mDistance_stage_km))*mCanvasWidth),(int)(0.6*mCanvasHeight));

			Rect mRectSrcMap = new Rect(0, 0, (int)(100*((distance_velo_reel/1000)/mStage.mDistance_stage_km)), 100);
			canvas.drawBitmap(mStage.mBitmapMapForeground, mRectSrcMap, mRectDestMap, paint);
			
			
			//JaugeWater
			Rect mRectDestJauge = new Rect((int)(0.02*mCanvasWidth), (int)(0.025*mCanvasHeight),(int)(0.15*mCanvasWidth),(int)(0.145*mCanvasHeight));
			canvas.drawBitmap(mJauge, null, mRectDestJauge, paint);
			
			//JaugeSugar
			mRectDestJauge.set((int)(0.16*mCanvasWidth), (int)(0.025*mCanvasHeight),(int)(0.29*mCanvasWidth),(int)(0.145*mCanvasHeight));
			canvas.drawBitmap(mJauge, null, mRectDestJauge, paint);
			
			// Gauge values run 0..100 (updatePhysics clamps them at 0 and caps refills at 100).
			// They scale to a 150-pixel source width and to the same fraction of the slot. Sprint
			// then sugar are drawn over the right slot, fat then water over the left.
			Rect mRectSrcJauge = new  Rect(0, 0, (int)((mBiker.energie_anaerobie/100)*150), 65);
			mRectDestJauge.set((int)(0.161*mCanvasWidth), (int)(0.025*mCanvasHeight),(int)(0.161*mCanvasWidth + (mBiker.energie_anaerobie/100)*((0.289*mCanvasWidth)-(0.161*mCanvasWidth))),(int)(0.145*mCanvasHeight));
			canvas.drawBitmap(mJaugeSprint, mRectSrcJauge, mRectDestJauge, paint);
			
			mRectSrcJauge.set(0, 0, (int)((mBiker.energie_glycolise/100)*150), 65);
			mRectDestJauge.set((int)(0.161*mCanvasWidth), (int)(0.025*mCanvasHeight),(int)(0.161*mCanvasWidth + (mBiker.energie_glycolise/100)*((0.289*mCanvasWidth)-(0.161*mCanvasWidth))),(int)(0.145*mCanvasHeight));
			canvas.drawBitmap(mJaugeSugar, mRectSrcJauge, mRectDestJauge, paint);
			
			mRectSrcJauge.set(0, 0, (int)((mBiker.energie_lypolise/100)*150), 65);
			mRectDestJauge.set((int)(0.018*mCanvasWidth), (int)(0.031*mCanvasHeight),(int)(0.018*mCanvasWidth + (mBiker.energie_lypolise/100)*((0.15*mCanvasWidth)-(0.018*mCanvasWidth))),(int)(0.144*mCanvasHeight));
			canvas.drawBitmap(mJaugeFat, mRectSrcJauge, mRectDestJauge, paint);
			
			mRectSrcJauge.set(0, 0, (int)((mBiker.energie_water/100)*150), 65);
			mRectDestJauge.set((int)(0.018*mCanvasWidth), (int)(0.032*mCanvasHeight),(int)(0.018*mCanvasWidth + (mBiker.energie_water/100)*((0.15*mCanvasWidth)-(0.018*mCanvasWidth))),(int)(0.144*mCanvasHeight));
			canvas.drawBitmap(mJaugeWater, mRectSrcJauge, mRectDestJauge, paint);			
			
			//coeur
			Rect mRectDestHeart = new Rect((int)(0.33999999999999997*mCanvasWidth), (int)(0.025*mCanvasHeight),(int)(0.365*mCanvasWidth),(int)(0.075*mCanvasHeight));
			// index_coeur is set by the heartbeat timing at the end of updatePhysics.
			canvas.drawBitmap(mCoeur[index_coeur], null, mRectDestHeart, paint);		
			
			//rapport de vitesse
	        canvas.drawText("GEAR RATIO " + plateau + "x" + pignon, (float)(0.71*mCanvasWidth), (float)(0.738*mCanvasHeight), paint);
		
			//Jauge XP
			mBiker.fLevel = mBiker.GetLevel(mBiker.nTotalDistance + (int)(distance_velo_reel/100));
			float flevel_div = (float)(mBiker.fLevel*100.0 % 100.0 / 100.0);
			
			mRectDestJauge.set((int)(0.37*mCanvasWidth), (int)(0.13*mCanvasHeight),(int)(0.6*mCanvasWidth),(int)(0.18*mCanvasHeight));
			canvas.drawBitmap(mJaugeXP_contour, null, mRectDestJauge, paint);
			mRectDestJauge.set((int)(0.37*mCanvasWidth), (int)(0.13*mCanvasHeight),(int)(0.37*mCanvasWidth + 0.23*mCanvasWidth*flevel_div),(int)(0.18*mCanvasHeight));
			mRectSrcJauge.set(0, 0, (int)(181*flevel_div), 29);
			canvas.drawBitmap(mJaugeXP_interieur, mRectSrcJauge, mRectDestJauge, paint);
			paint.setTextSize(12);
			// Same GetLevel call, truncated to the whole level for the label.
			canvas.drawText("XP level " + (int)(mBiker.GetLevel(mBiker.nTotalDistance + (int)(distance_velo_reel/100))), (float)(0.430*mCanvasWidth), (float)(0.173*mCanvasHeight), paint);
	        
			paint.setColor(Color.DKGRAY);
	        paint.setStyle(Paint.Style.FILL_AND_STROKE);
	        paint.setAntiAlias(true);
	        paint.setTextSkewX(-0.25f);
	        paint.setShadowLayer(2, 1, 1, Color.argb(255, 200, 0, 0));
	        // Scales text with canvas width against 533 pixels: a width of 1066 gives size 32.
	        paint.setTextSize((int)(16.0 * ((float)mCanvasWidth/533.0)));
	        canvas.drawText("" + mBiker.FCcurrent, (float)(0.37*mCanvasWidth), (float)(0.07*mCanvasHeight), paint);
	        
	        vitesse_temp = (float)((int)(((float)vitesse_velo_reel)*10)) / 10;
	        
	        canvas.drawText("speed", (float)(0.73*mCanvasWidth), (float)(0.14*mCanvasHeight), paint);
	        // Values under 10 get a leading space and a slightly different x so the digits line up
	        // with two-digit speeds.
	        if (vitesse_temp < 10){
	        	canvas.drawText(" " + vitesse_temp + " km/h", (float)(0.84*mCanvasWidth), (float)(0.14*mCanvasHeight), paint);
	        }
	        else
	        {
	        	canvas.drawText( vitesse_temp + " km/h", (float)(0.831*mCanvasWidth), (float)(0.14*mCanvasHeight), paint);
	        }
	        
	        vitesse_temp = (float)((int)(((float)vitessemoy_velo_reel)*10)) / 10; 
	        canvas.drawText("avg speed", (float)(0.679*mCanvasWidth), (float)(0.07*mCanvasHeight), paint);
	        if (vitesse_temp < 10){
		        canvas.drawText(" " + vitesse_temp + " km/h", (float)(0.84*mCanvasWidth), (float)(0.07*mCanvasHeight), paint);	        	
	        }
	        else
	        {
	        	canvas.drawText( vitesse_temp + " km/h", (float)(0.831*mCanvasWidth), (float)(0.07*mCanvasHeight), paint);
	        }
	        
	        // Metres to kilometres, truncated to one decimal: 12,345 m shows 12.3.
	        float distance_temp = (float)((int)(((float)(distance_velo_reel/1000))*10)) / 10;
	        canvas.drawText(distance_temp + " km" + " / " + mStage.mDistance_stage_km + " km", (float)(0.04*mCanvasWidth), (float)(0.21*mCanvasHeight), paint);
	        
	        canvas.drawText("cadence", (float)(0.79*mCanvasWidth), (float)(0.21*mCanvasHeight), paint);
	        
	        // With no target power the cadence reads 0 whatever was last computed. Otherwise the x
	        // position shifts with the digit count.
	        if (puissance_consigne != 0){
		        if (mBiker.cadence < 10){
		        	canvas.drawText("" + (int)mBiker.cadence , (float)(0.935*mCanvasWidth), (float)(0.21*mCanvasHeight), paint);	        	
		        }
		        if ((mBiker.cadence >= 10) && (mBiker.cadence < 100)){
		        	canvas.drawText("" + (int)mBiker.cadence , (float)(0.922*mCanvasWidth), (float)(0.21*mCanvasHeight), paint);	       	
		        }
		        if (mBiker.cadence >= 100){
		        	canvas.drawText("" + (int)mBiker.cadence , (float)(0.909*mCanvasWidth), (float)(0.21*mCanvasHeight), paint);
		        }
	        }
	        else{
	        	canvas.drawText("0" , (float)(0.935*mCanvasWidth), (float)(0.21*mCanvasHeight), paint);
	        }
	        
	        // Splits milliseconds with integer division: 125,430 ms gives 2 min, 125 - 120 = 5 s,
	        // and 12,543 - 12,500 = 43 hundredths, drawn as 2'05.43.
	        time_min = time_elapsed/60000;
	        time_sec = time_elapsed/1000 - time_min*60;
	        time_cent = time_elapsed/10 - (time_sec*100 + time_min*60*100);
	        
	        if (time_sec < 10)
	        {
	        	if (time_cent < 10)
	        	{
	        		canvas.drawText(time_min + "'0" + time_sec + ".0" + time_cent, (float)(0.44*mCanvasWidth), (float)(0.07*mCanvasHeight), paint);
	        	}
	        	else
	        	{
	        		canvas.drawText(time_min + "'0" + time_sec + "." + time_cent, (float)(0.44*mCanvasWidth), (float)(0.07*mCanvasHeight), paint);
	        	}
	        }
	        else
	        {
	        	if (time_cent < 10)
	        	{
	        		canvas.drawText(time_min + "'" + time_sec + ".0" + time_cent, (float)(0.44*mCanvasWidth), (float)(0.07*mCanvasHeight), paint);
	        	}
	        	else
	        	{
	        		canvas.drawText(time_min + "'" + time_sec + "." + time_cent, (float)(0.44*mCanvasWidth), (float)(0.07*mCanvasHeight), paint);
	        	}
	        }
	        
	        paint.setColor(Color.BLACK);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setAntiAlias(true);	        
	        paint.setTextSize(10);
	        
	        canvas.drawText("FAT", (float)(0.04*mCanvasWidth), (float)(0.069*mCanvasHeight), paint);
	        canvas.drawText("WATER", (float)(0.04*mCanvasWidth), (float)(0.126*mCanvasHeight), paint);
	        canvas.drawText("SPRINT", (float)(0.18*mCanvasWidth), (float)(0.069*mCanvasHeight), paint);
	        canvas.drawText("SUGAR", (float)(0.18*mCanvasWidth), (float)(0.126*mCanvasHeight), paint);
			
	        // Until the stage starts, the start image shows during the second half of each
	        // wall-clock second, a 500 ms blink.
	        if(!mStage.mflagStart && (System.currentTimeMillis()%1000>500)) {
	        	Rect mRectDestStartMsg = new Rect((int)(0.3*mCanvasWidth), (int)(0.4*mCanvasHeight),(int)(0.7*mCanvasWidth),(int)(0.85*mCanvasHeight));
	        	canvas.drawBitmap(mStartMessage, null, mRectDestStartMsg, paint);
	        }
	        
	        
	        //Game over
	        if (distance_velo_reel >= mStage.mDistance_stage_km*1000)
	        {
	        	if (!mBiker.flag_end_stage)
	        	{
		        	mBiker.average_speed_end = (float)((int)(((float)vitessemoy_velo_reel)*10)) / 10;
		        	mBiker.time_end = time_elapsed;
		        	mBiker.flag_end_stage = true;
	        	}
	        	
				puissance_consigne = 0;				
				FC_consigne = mBiker.GetFCcible(puissance_consigne);
	        			        			        	
	        	paint.setColor(Color.RED);
	            paint.setStyle(Paint.Style.STROKE);
	            paint.setAntiAlias(true);
	            paint.setTextSize(22);
	            canvas.drawText("Average speed " + mBiker.average_speed_end + " km/h", (float)(0.3*mCanvasWidth), (float)(0.5*mCanvasHeight), paint);
	            
	            // Same minute/second/hundredth split as the running clock, applied to the recorded
	            // finish time.
	            time_min = (int)(mBiker.time_end/60000.0);
	            time_sec = (int)(mBiker.time_end/1000.0)-time_min*60;
	            time_cent = (int)(mBiker.time_end/10.0-(time_sec*100+time_min*60*100));
	            
	            if (time_sec < 10)
	            {
	            	if (time_cent < 10)
	            	{
		    	        canvas.drawText("Time " + time_min + "'0" + time_sec + ".0" + time_cent, (float)(0.4*mCanvasWidth), (float)(0.6*mCanvasHeight), paint);
	            	}
	            	else
	            	{
	            		canvas.drawText("Time " + time_min + "'0" + time_sec + "." + time_cent, (float)(0.4*mCanvasWidth), (float)(0.6*mCanvasHeight), paint);
	            	}
	            }
	            else
	            {
	            	if (time_cent < 10)
	            	{
	            		canvas.drawText("Time " + time_min + "'" + time_sec + ".0" + time_cent, (float)(0.4*mCanvasWidth), (float)(0.6*mCanvasHeight), paint);
	            	}
	            	else
	            	{
	            		canvas.drawText("Time " + time_min + "'" + time_sec + "." + time_cent, (float)(0.4*mCanvasWidth), (float)(0.6*mCanvasHeight), paint);
	            	}
	            }
	        }
		}

		/**
		 * Runs once per frame, only while running and after the start. The first call only
		 * initialises the timestamps. Later calls drive separate timers: animation frames paced by
		 * cadence, wheel rotation every >5 ms, speed solving every >100 ms, power averaging every
		 * >300 ms, heart rate and energy every >500 ms, and the heart blink.
		 */
		private void updatePhysics() {
			
			long now = System.currentTimeMillis();

	        if (first_start){

	        	mStartTime = now;
	            mLastTime = now;
	            mLastFrameCyclist = now;
	            mLastFrameWheel = now;
	            mlastupdateFC_NRJ = now;
	            mlastFC = now;
	            first_start = false;
	            time_elapsed = 0;
	        }
	        else
	        {
	        	if (flag_resume_thread == true)
	        	{
	        		//Decale les reperes temporels de la duree de la pause
	        		long duree_pause = now - mLastTime;
		        	mStartTime = mStartTime + duree_pause;
		        	mLastTime = mLastTime + duree_pause;
		        	mLastFrameCyclist = mLastFrameCyclist + duree_pause;
		        	mLastFrameWheel = mLastFrameWheel + duree_pause;
		        	mlastupdateFC_NRJ = mlastupdateFC_NRJ + duree_pause;
		        	mlastFC = mlastFC + duree_pause;
	        		flag_resume_thread = false;
	        	}
	        	
	        	// Do nothing if mLastTime is in the future.
		        if (mLastTime <= now){
		        	
		        	mLastTime = now;
	        	
		        	if(!mBiker.flag_end_stage)
		        	{
		        		// Frozen after the finish, so the clock stays at the finish time.
		        		time_elapsed = (int) (now - mStartTime); //ms
		        	}
		        	
		            long elapsed_btw_frame_cyclist = now - mLastFrameCyclist;
		            
		            // Pedal frame interval = 60000/(cadence*13) ms: at 90 rpm about 51.3 ms, or
		            // about 615 ms for all 12 frames. Cadence is a double, so at 0 the limit is
		            // Infinity and no frame advances.
		            if (elapsed_btw_frame_cyclist > 60000/(mBiker.cadence*13)){
		            	mLastFrameCyclist = now;     
		            	if ((!mBiker.flag_end_stage)&&(puissance_consigne != 0))
		            	{
			            	index_animation_cyclist += 1;
			            	// The frame index cycles through 0..11.
			            	index_animation_cyclist %= 12;
		            	}
		            }
		            
		            // At 20 km/h the period is 7534.8/20000*1000 = 376.74 ms. At 0 km/h it becomes
		            // Infinity, and the rotation step below adds 0.
		            periode_roues = (7534.8/(vitesse_velo_reel*1000))*1000;
		            
		            long elapsed_btw_frame_wheel = now - mLastFrameWheel;
		            
		            if (elapsed_btw_frame_wheel > 5){
		            
		            	// 30 ms at a 376.74 ms period adds about 28.67 degrees. A new angle
		            	// smaller than the previous one means the wheel wrapped past 360, so 360
		            	// is added back. One full turn adds 2.093 to the distance.
		            	rotation_roues += (360*elapsed_btw_frame_wheel)/periode_roues;
		            	
		            	rotation_roues = rotation_roues % 360;
		            	
		            	if (rotation_roues < old_rotation_roues)
		            		distance_velo_reel += ((360 + (rotation_roues - old_rotation_roues)) * 2.093)/360;  
		            	else
		            		distance_velo_reel += ((rotation_roues - old_rotation_roues) * 2.093)/360;		            	
		            	
		            	//Prorpotionnalite entre distance reelle et distance sur ecran
		            	distance_velo_simu = distance_velo_reel * taille_velo_ecran / (taille_velo_reel/100);
		            	
		            	old_rotation_roues = rotation_roues;
		            	mLastFrameWheel = now;
		            }
		            
		            // At 30 km/h on 16x50: 500 m/min / 2.093 ≈ 238.9, times 16/50 ≈ 76.4 rpm.
		            // Values of 140 or more are capped at 140.
		            cadence_temp = ((vitesse_velo_reel*1000)/60)/2.093*pignon/plateau;
		            
		            if (cadence_temp < 140){
		            	mBiker.cadence = cadence_temp;
		            }
		            else{
		            	mBiker.cadence = 140;
		            }
	        
		            //LE COEUR
		            //Grandeur en ms
		            if ((now - mlastupdateFC_NRJ) > 500)
		            {   	       
		                //Mise a jour de la FC
		                if ((mBiker.FCcurrent < FC_consigne) &&(mBiker.FCcurrent <= mBiker.FCmax)){ 
		                	// Every >500 ms the heart rate moves one beat toward FC_consigne, so a
		                	// 20 bpm change takes about 10 s.
		                	mBiker.FCcurrent+=1;
		                	
		                }
		                if (mBiker.FCcurrent > FC_consigne){
		                	mBiker.FCcurrent-=1;
		                }
		                
		                
		                // Stamped before the energy updates, so every step in this block shares
		                // the same 500 ms cadence.
		                mlastupdateFC_NRJ = now;
		                
		                //ENERGIE ANAEROBIE (boost)
		                //Calcul de la consommation d'energie : prendre en compte H et M (95%)
		                if (FC_consigne > mBiker.FCmax*0.95)
		                {
		                	// Above 95% of FCmax the target drains sprint energy. With FCmax 190
		                	// the threshold is 180.5, and a target of 186 drains 5.5*0.03 = 0.165
		                	// per tick. Recovery only runs while below 100, so the value can end
		                	// just above 100 by at most one step.
		                	mBiker.energie_anaerobie -= (FC_consigne - mBiker.FCmax*0.95)*0.03;
		                }
		                else
		                {
		                	//Recuperation d'energie en fonction de la FC consigne
		                	if (mBiker.energie_anaerobie < 100)
		                	{
		                		mBiker.energie_anaerobie += (mBiker.FCmax*(0.95) - FC_consigne)*0.02;
		                	}
		                }
		                
		                //ENERGIE GLYCOLISEE
		                //Pourcentage FCmax (en mode sprint)		 
		                if (mBiker.FCcurrent >= mBiker.FCmax*mBiker.seuil_aerobie)
		                {
		                	// Three heart-rate zones, set by FCmax times the biker's thresholds,
		                	// drain sugar, fat and water by (FCcurrent - 120) times the zone's
		                	// coefficients. A rate of 60% of FCmax or lower drains nothing, and a
		                	// rate under 120 inside a zone makes the term negative, so the gauges
		                	// rise.
		                	mBiker.energie_glycolise -= (mBiker.FCcurrent-120)*mBiker.coeff_glyco_HI ;
			                mBiker.energie_lypolise -= (mBiker.FCcurrent-120)*mBiker.coeff_lypo_HI;
			                mBiker.energie_water -= (mBiker.FCcurrent-120)*mBiker.coeff_water_HI;
		                }
		                
		                
		                if ((mBiker.FCcurrent < mBiker.FCmax*mBiker.seuil_aerobie) &&(mBiker.FCcurrent >= mBiker.FCmax*mBiker.seuil_SV1) )
		                {
		                	mBiker.energie_glycolise -= (mBiker.FCcurrent-120)*mBiker.coeff_glyco_MI;
			                mBiker.energie_lypolise -= (mBiker.FCcurrent-120)*mBiker.coeff_lypo_MI;
			                mBiker.energie_water -= (mBiker.FCcurrent-120)*mBiker.coeff_water_MI;
		                }
		                
		                if((mBiker.FCcurrent < mBiker.FCmax*mBiker.seuil_SV1) && (mBiker.FCcurrent > 0.6*mBiker.FCmax))
		                {
		                	mBiker.energie_glycolise -= (mBiker.FCcurrent-120)*mBiker.coeff_glyco_LO;
			                mBiker.energie_lypolise -= (mBiker.FCcurrent-120)*mBiker.coeff_lypo_LO;
			                mBiker.energie_water -= (mBiker.FCcurrent-120)*mBiker.coeff_water_LO;
		                }
		                
		                // Clamped after the drains so the gauges never draw a negative width.
		                if (mBiker.energie_glycolise < 0)
		                	mBiker.energie_glycolise = 0;
		                if (mBiker.energie_lypolise < 0)
		                	mBiker.energie_lypolise = 0;
		                if (mBiker.energie_anaerobie < 0)
		                	mBiker.energie_anaerobie = 0;
		                if (mBiker.energie_water < 0)
		                	mBiker.energie_water = 0;
		                
		                //Recuperation energie water
		                if (mBiker.quantite_new_nrj_water > 0)
		                {
		                	// Each tick moves half the recovery rate from the pending amount into
		                	// the gauge. The pending amount drops by the same amount even when the
		                	// gauge is already capped at 100. With a rate of 10, a pending 50 is
		                	// used up in 10 ticks, about 5 s.
		                	mBiker.energie_water+=mBiker.vitesse_recuperation_water/2;
		                	if (mBiker.energie_water > 100){
		                		mBiker.energie_water = 100;
		                	}
		                	mBiker.quantite_new_nrj_water -= mBiker.vitesse_recuperation_water/2;
		                	if (mBiker.quantite_new_nrj_water < 0){
		                		mBiker.quantite_new_nrj_water = 0;
		                	}
		                }
		                if (mBiker.quantite_new_nrj_sugar > 0)
		                {
		                	mBiker.energie_glycolise+=mBiker.vitesse_recuperation_sugar/2;
		                	if (mBiker.energie_glycolise > 100){
		                		mBiker.energie_glycolise = 100;
		                	}
		                	mBiker.quantite_new_nrj_sugar -= mBiker.vitesse_recuperation_sugar/2;
		                	if (mBiker.quantite_new_nrj_sugar < 0){
		                		mBiker.quantite_new_nrj_sugar = 0;
		                	}
		                }
		                if (mBiker.quantite_new_nrj_boost > 0)
		                {
		                	mBiker.energie_anaerobie+=mBiker.vitesse_recuperation_boost/2;
		                	if (mBiker.energie_anaerobie> 100){
		                		mBiker.energie_anaerobie = 100;
		                	}
		                	mBiker.quantite_new_nrj_boost -= mBiker.vitesse_recuperation_boost/2;
		                	if (mBiker.quantite_new_nrj_boost < 0){
		                		mBiker.quantite_new_nrj_boost = 0;
		                	}
		                }
		                		                
		                // Metres per ms times 3600 gives km/h: 1000 m in 120,000 ms is 30 km/h.
		                // The elapsed time is over 500 ms here, because this block needs that gap
		                // since the first step.
		                vitessemoy_velo_reel = (distance_velo_reel/(now - mStartTime))*3600;
		                
		                // The stage slope table has one entry per 500 m, and one slot is written
		                // per tick at whole metres mod 50. A new segment's slope therefore spreads
		                // into the 50-slot mean gradually rather than jumping.
		                index_pente = (int)distance_velo_reel%SIZE_TAB_PENTE;
		                pente_pourcent[index_pente] = mStage.mPente[(int)((distance_velo_reel/500))];
		                
		                double somme_temp = 0;		                
		                for(int i=0; i<pente_pourcent.length;i++){
		                	somme_temp+= pente_pourcent[i];
		                }
		                pentemoy_pourcent = somme_temp / pente_pourcent.length;
		            }

		            // The speed solve uses the current puissance_disponible before UpdatePuissance
		            // applies the averaged target, so a power change reaches the speed one step
		            // later.
		            if ((now - mlastupdateBikerPhysics) > 100)
		            {
		            	CalculVitesse();
			            mBiker.UpdatePuissance(puissance_consigne_moy);
			            index_puissance_consigne_tab = (index_puissance_consigne_tab + 1) % (puissance_consigne_tab.length);
			            mlastupdateBikerPhysics = now;
		            }
		            
		            // The latest target goes into whichever slot the 100 ms block last selected,
		            // and the mean covers all 20 slots. From all zeros, one 200 W write gives a
		            // mean of 10.
		            if ((now - mlastupdateBikerPhysics2) > 300)
		            {
		            	//Calcul de la puissance moyenne entre la puissance courante cible et les precedents aors
			            //* on fait un tableau tournant
		            	puissance_consigne_tab[index_puissance_consigne_tab] = puissance_consigne;
		            	
			            puissance_consigne_moy = 0;
			            for(int i=0; i<puissance_consigne_tab.length;i++){
			            	puissance_consigne_moy = puissance_consigne_moy + puissance_consigne_tab[i]; 
			            }
			            puissance_consigne_moy = puissance_consigne_moy/puissance_consigne_tab.length;
			            
			            mlastupdateBikerPhysics2 = now;
		            }
		            
		            //Gestion coeur (animation)
		            long elapsed_btw_FC = now - mlastFC;
		                       
		            // Beat period is 60000/FCcurrent ms: at 120 bpm, 500 ms. The lit heart shows
		            // for the first 100 ms after each reset.
		            if(elapsed_btw_FC > 60000/mBiker.FCcurrent){
		            	mlastFC = now;	            	
		            }
		            
		            // Uses the elapsed time measured before any reset, so the step that resets the
		            // beat still shows the dark sprite, and the lit one appears from the next
		            // step.
		            if((elapsed_btw_FC >=0) && (elapsed_btw_FC <=100)){
		            	index_coeur = 1;	            	
		            }
		            else{
		            	index_coeur = 0;
		            }	            
		            
		        }
	        }
	    }

	    /**
	     * false makes run exit after its current iteration; surfaceDestroyed then joins the
	     * thread.
	     */
	    public void setRunning(boolean b) {
	        mRun = b;
	    }

	    /**
	     * Takes the same lock run holds while drawing, so width and height change only between
	     * frames.
	     */
	    public void setSurfaceSize(int width, int height) {
	        synchronized (mSurfaceHolder) {
	            mCanvasWidth = width;
	            mCanvasHeight = height;
	        }
	    }

	}
}
