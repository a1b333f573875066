package com.evnovel.realbike;

public class Biker {
	
	//boolean : define the level cap
	private static boolean IS_LITE_MODE = true;
	
	public float average_speed_end = 0;
	public double time_end = 0;

	// Characteristics
	public double fLevel;
	public int nForce;
	public int nVelocity;
	public int nEndurance;
	public int nTotalDistance;

	
	//modification of coeff b,c hinged on velocity
	private double coeff_b; // a x^2 + b x + c
	private double coeff_c;// a x^2 + b x + c

	public boolean flag_end_stage=false;// check if the score menu must be used at the end of the stage or not.
	

	// Biomécano
	public double rendement_cardiaque = 0.3214;
	public int FCrepos = 60;
	public int FCmax = 195;
	public int FCcurrent = FCrepos;
	public double seuil_aerobie = 0.9;
	public double seuil_SV1 = 0.85;
	
	public double cadence = 0;
	double[] rendement_cadence = new double[31];	
	public int index_cadence=0;
	
	public double puissance_disponible = 0;
	
	
	public double energie_glycolise=100;
	public double energie_lypolise=100;
	public double energie_anaerobie=100;
	public double energie_water=100;
	
	//Biker's characteristics
	public int taille_cycliste = 171; //in cm
	public int poids_cycliste = 60; //in kg
	
	
	//le cycliste recupere a vitesse fixe
	public double vitesse_recuperation_water = 1;
	public double vitesse_recuperation_sugar = 1;
	public double vitesse_recuperation_boost = 3;
	
	//choix des aliments
	public double quantite_new_nrj_water = 0;
	public double quantite_new_nrj_sugar = 0;
	public double quantite_new_nrj_boost = 0;
	
	public double coeff_glyco_HI = 2e-3;
	public double coeff_glyco_MI = 1e-3;
	public double coeff_glyco_LO = 5e-4;	
	public double coeff_lypo_HI = 1.5e-4;
	public double coeff_lypo_MI=2.5e-4;
	public double coeff_lypo_LO = 1e-3;
	
	public double coeff_water_HI=6e-4;
	public double coeff_water_MI=5e-4;
	public double coeff_water_LO = 4e-4;
	
	
	public Biker ()
	{				
		// Only slots 0 to 29 are seeded, matching the 30-sample window used in UpdatePuissance, so
		// the average starts at 60.
		for (int i=0;i<30;i++)rendement_cadence[i]=60;		
	}
	
	public double GetLevel(int refDistance)
	{
		//change the score caps
		double templvl;
		if (refDistance > 59) // logarithmic growth past 59
		{
			// Picks up near the linear branch's end: 59 gives 5.0 and 60 gives about 5.07. In lite
			// mode anything from 59 up is capped at 5.
			templvl= 5.0854* Math.log(refDistance)-15.752;
		}
		else 
			templvl = refDistance*4.0/59.0 + 1;

		if(IS_LITE_MODE)
		{
			if(templvl>=5) // lock all but score
				templvl=5;
		}
		else
		{
			if(templvl>=25) // lock all but score
				templvl=25;
		}
		return templvl;
	}

	public void InitBiker(int refForce, int refVelocity, int refEndurance, int refTotalDistance)
	{
		nForce = refForce;
		nVelocity = refVelocity;
		nEndurance = refEndurance;
		nTotalDistance = refTotalDistance;
		
				// Force 5 gives 0.3514 heart beats per unit of power.
				rendement_cardiaque=0.4014-nForce*0.01;
				coeff_b = 3.5436+nVelocity*0.1;
				coeff_c = 47.609+nVelocity*6.8;
				
				// consumption percentage by endurance level
				int[] tab_conso={205,190,175,160,145,130,115,100,85,70,55};
				// nEndurance must be 0 to 10 or this throws; endurance 7 picks 85, so
				// coeff_glyco_HI goes from 2e-3 to 1.7e-3. The scaling multiplies the current
				// values, so each further call compounds it.
				int percent_global = tab_conso[nEndurance];
				coeff_glyco_HI=coeff_glyco_HI*percent_global/100;
				coeff_glyco_MI=coeff_glyco_MI*percent_global/100;
				coeff_lypo_HI=coeff_lypo_HI*percent_global/100;
				coeff_lypo_MI=coeff_lypo_MI*percent_global/100;
	}
	
	public int GetFCcible (double puissance)
	{
		return (int) (rendement_cardiaque*puissance + FCrepos);
	}
	
	public double UpdatePuissance(double puissance)
	{		
		// Inverse of GetFCcible at FCmax: with 0.3214 this is about 420.
		double puissance_max = (FCmax-FCrepos)/rendement_cardiaque;
		// Each reserve scales power from half (reserve 0) to full (reserve 100); water 50 gives
		// 0.75 times the input.
		double puissance_temp=puissance/2+energie_water*puissance/200;
		puissance_temp=puissance_temp/2+energie_anaerobie*puissance_temp/200;
		// Power above 80% of the maximum is kept only in proportion to energie_lypolise.
		if (puissance_temp>0.8*puissance_max)puissance_temp=0.8*puissance_max+((puissance_temp-0.8*puissance_max)*energie_lypolise)/100;
		//Perte d'energie
		puissance_temp=puissance_temp - (100-energie_glycolise)*0.8;
		// The glycolysis penalty can drive power below zero.
		if (puissance_temp<0)puissance_temp=0;	
						
		//Influence de la cadence sur le rendement total
		if (cadence<50)rendement_cadence[index_cadence]=60;
		else rendement_cadence[index_cadence] = -0.0226*cadence*cadence+coeff_b*cadence-coeff_c;
		
		index_cadence++;
		// Wraps into 0 to 29, making rendement_cadence a ring of the last 30 cadence efficiencies.
		index_cadence %=30;
		double rendement_cadence_moy=0;
		for(int i=0;i<30;i++)rendement_cadence_moy+=rendement_cadence[i];
        rendement_cadence_moy/=30;
		// The averaged efficiency is a percentage.
		puissance_temp=puissance_temp*rendement_cadence_moy/100; //reduction du rendement						
		
		//mise a jour de la puissance disponible
		puissance_disponible = puissance_temp;
		
		return puissance_disponible;		
	}	
	
}
