/*
 * Static helpers that turn a brand into display text or an icon, plus two-digit month formatting.
 * Both brand lookups name one resource per brand and resolve its id through OPUtils.getResId
 * against the given Context at call time. A null brand, or a brand with no case, logs an error
 * under TAG and yields null.
 */
package com.op.android.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.op.android.utils.OPUtils;

public class OPCardUtils {
	private static final String TAG = OPCardUtils.class.getName();
	
	/**
	 * Pads values below 10 with one leading zero: 3 gives "03", 0 gives "00", and 12 stays "12".
	 */
	public static String getFullMonth(int month) {
		String out = Integer.toString(month);
		if (month < 10) {out = "0" + out;}
		return out;
	}

	/**
	 * Returns null for a null brand and for MAESTRO_INTERNATIONAL and TELENORPAY, which have no
	 * case here. For a null brand, ctx is never touched.
	 */
	public static String getBrandName(OPBrand brand, Context ctx) {
		String out = null;
		if (null == brand) {
			Log.e(TAG, "Brand is null");
		} else {
			// Each case asks OPUtils.getResId for a string resource id by name and reads its text
			// from ctx, so renaming one of these resources means changing the name here as well.
			switch (brand) {
			case VISA:
				out = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING,"bank_name_visa"));
				break;
			case JCB:
				out = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING,"bank_name_jcb"));
				break;
			case AMERICAN_EXPRESS:
				out = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING,"bank_name_amer"));
				break;
			case MASTER_CARD:
				out = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING,"bank_name_master"));
				break;
			case MAESTRO:
				out = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING,"bank_name_maestro"));
				break;
			case DINERS_CLUB:
				out = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING,"bank_name_dinner"));
				break;
			case BCMC:
				out = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING,"bank_name_bcmc"));
				break;
			case POSTFINANCE:
				out = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING,"bank_name_pf"));
				break;
			case DIRECTDEBITS_DE:
				out = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING,"bank_name_dd_de"));
				break;
			case DIRECTDEBITS_AT:
				out = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING,"bank_name_dd_at"));
				break;
			case DIRECTDEBITS_NL:
				out = ctx.getString(OPUtils.getResId(ctx, OPUtils.resTypes.STRING,"bank_name_dd_nl"));
				break;
			default:
				Log.e(TAG, "getBrandName not correct brand " + brand);
			}
		}
		return out;
	}

	/**
	 * Covers the same eleven brands as getBrandName. DIRECTDEBITS_DE and DIRECTDEBITS_AT share the
	 * elv_icon resource, and the remaining two brands log an error and give null.
	 */
	public static Drawable getBrandLogo(OPBrand brand, Context ctx) {
		Drawable out = null;
		if (null == brand) {
			Log.e(TAG, "Brand is null");
		} else {
			switch (brand) {

			case AMERICAN_EXPRESS:
				out = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "american_express_icon"));
				break;

			case VISA:
				out = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "visa_icon"));
				break;
				
			case DINERS_CLUB:
				out = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "diners_club_icon"));
				break;

			case MASTER_CARD:
				out = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "master_card_icon"));
				break;
				
			case JCB:
				out = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "jcb_icon"));
				break;
				
			case MAESTRO:
				out = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "maestro_icon"));
				break;
	
			case BCMC:
				out = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "bcmc_icon"));
				break;
				
			case POSTFINANCE:
				out = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "postfinance_icon"));
				break;
				
			case DIRECTDEBITS_DE:
				out = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "elv_icon"));
				break;
				
			case DIRECTDEBITS_AT:
				out = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "elv_icon"));
				break;
				
			case DIRECTDEBITS_NL:
				out = ctx.getResources().getDrawable(OPUtils.getResId(ctx, OPUtils.resTypes.DRAWABLE, "machtiging_icon"));
				break;
				
			default:
				Log.e(TAG, "getBrandLogo Not correct brand " + brand);
			}
		}

		return out;
	}
}
