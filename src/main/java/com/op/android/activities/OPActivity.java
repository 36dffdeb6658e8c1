/*
 * Starts and completes a payment or alias registration on behalf of a subclass. sendNewRequest and
 * sendHiddenNewRequest trim and check the pay data, then pack it with the credentials under
 * "PAY_DATA"/"CREDENTIALS". They then start a selection, card-detail or hidden activity for a
 * result. onActivityResult reads the "RESPONSE" extra that those screens return and routes it to
 * onResultSuccess, onResultCancel or onResultError. A refused alias payment instead reopens the
 * selection screen with a startup message. The static fields isProduction, HIDDEN_MODE and
 * PACKAGE_NAME are shared by all instances and rewritten on each request or creation.
 */
package com.op.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.op.android.card.OPCardListItem;
import com.op.android.card.OPCardPrototype;
import com.op.android.card.OPCardType;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;
import com.op.android.net.OPActionStatus;
import com.op.android.net.OPErrorAction;
import com.op.android.net.OPServerResponse;
import com.op.android.utils.OPConstants;
import com.op.android.utils.OPUtils;
import com.op.android.utils.OPVisualMaster;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract activity with the {@link OPActivity#sendNewRequest(OPPayData, OPCredentials, Backend)}
 * method to start a payment process. That abstract class contains abstract 
 * methods, which should be overridden. The
 * abstract methods 
 * {@link #onResultSuccess(OPServerResponse)},
 * {@link #onResultCancel()} and
 * {@link #onResultError(OPPayType, OPErrorAction)}
 * are given to retrieve a payment. These methods must be overridden to handle a successful payment, a cancelled
 * payment and an error.
 */
public abstract class OPActivity extends AbstractOPResponseActivity {

	private static final String TAG = OPActivity.class.getName();
	/**
	 * Null until the first instance runs onCreate.
	 */
	public static String PACKAGE_NAME;
	/**
	 * PRODUCTION - payments will be done in production mode.
	 * TEST - payments will be done in test mode (there will be no real payments).
	 */
	public static enum Backend
	{
		TEST, 
		PRODUCTION
	}
	/**
	 * True only if PRODUCTION mode was used for the last request.
	 */
	public static boolean isProduction = false;
	/**
	 * Request codes for startActivityForResult. onActivityResult never looks at them; it branches
	 * only on the result code and the returned response.
	 */
	private static final int ACTIVITY_3D_SEC = 3245;
	private static final int ACTIVITY_PAYMENT = 123123;
	private static final int ACTIVITY_HIDDEN_PAYMENT = 83746;
	private static final int ACTIVITY_ALIAS = 97234;
	private static final int ACTIVITY_HIDDEN_ALIAS = 1028376;
	
	private Context context;
	private List<OPCardListItem> _payMethods;
	/**
	 * One-shot flag. startPaymentSelectionWithAlias sets it, and the next sendNewRequest clears it
	 * while showing the selection screen in place of card details.
	 */
	private boolean _doPaymentSelectionWithAlias;
	/**
	 * Pending message that addStartupMessageToIntent consumes and passes to the next screen.
	 */
	private String _startupMsg;
	/**
	 * Set true by sendHiddenNewRequest and false by sendNewRequest.
	 */
	private static boolean HIDDEN_MODE = false; 
	
	protected OPVisualMaster getVisualMaster() {
		return null;
	}
	/**
	 * Uses the subclass scheme when getVisualMaster is overridden; otherwise builds the default
	 * scheme fresh on each call.
	 */
	private OPVisualMaster getMyVisualMaster() {
		return (getVisualMaster() != null) ? getVisualMaster() : getDefaultVisual();
	}

	private OPVisualMaster getDefaultVisual() {
		OPVisualMaster visual = new OPVisualMaster();
		visual.setEvenColor(Color.rgb(210, 225, 248));
		visual.setOddColor(Color.WHITE);
			
		return visual;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PACKAGE_NAME = getApplicationContext().getPackageName();
		context = this;
	}
	
	/**
	 * Builds a new list of eleven entries in a fixed order on every call, so callers may change it
	 * freely.
	 */
	public static ArrayList<OPCardListItem> getAllCardsArrayList() {
		ArrayList<OPCardListItem> cards = new ArrayList<OPCardListItem>();
		cards.add(OPCardListItem.createAmericanExpress());
		cards.add(OPCardListItem.createVisaCard());
		cards.add(OPCardListItem.createMasterCard());
		cards.add(OPCardListItem.createDinersClub());
		cards.add(OPCardListItem.createJcb());
		cards.add(OPCardListItem.createDirectdebitsDe());
		cards.add(OPCardListItem.createDirectdebitsNl());
		cards.add(OPCardListItem.createDirectdebitsAt());
		cards.add(OPCardListItem.createMaestro());
		cards.add(OPCardListItem.createBcmc());
		cards.add(OPCardListItem.createPostFinance());
		return cards;
	}
	
	public static List<OPCardListItem> getAllCards() {
		return getAllCardsArrayList();
	}

	/**
	 * Returns the first failing check, or null when everything passes. NewAlias needs only an
	 * order id. Other types need an order id, an amount of at least zero (zero passes), and a
	 * currency of exactly three characters. For example, "CHF" passes, while "EURO" and "" fail.
	 * Callers trim the currency first, so " CHF " also passes.
	 */
	private OPErrorAction checkAction(OPPayData paydata) {
		if (paydata.getPayType() == null) {
			return OPErrorAction.UNKNOWN_ACTION_TYPE;
		} else {
			if (paydata.getPayType() == OPPayType.NewAlias) {
				if (paydata.getOrderId() == null || paydata.getOrderId().equals(""))
					return OPErrorAction.EMPTY_PAYMENT_ID;
			} else {
				if (paydata.getOrderId() == null || paydata.getOrderId().equals(""))
					return OPErrorAction.EMPTY_PAYMENT_ID;
				
				if (paydata.getAmount() < 0)
					return OPErrorAction.EMPTY_AMOUNT;
				
				if (paydata.getCurrency() == null || paydata.getCurrency().equals(""))
					return OPErrorAction.INCORRECT_CURRENCY;
				
				if (paydata.getCurrency().length() > 3 || paydata.getCurrency().length() < 3)
					return OPErrorAction.INCORRECT_CURRENCY;
			}
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		if (resultCode == RESULT_CANCELED) {
			Log.i(TAG, "resultCode == RESULT_CANCELED");
			if (comingFromPaymentWithAlias(data)) {
				startPaymentSelectionWithAlias(data);
			} else {
				onResultCancel();
			}
		} else if (resultCode == RESULT_OK) {
			OPServerResponse response = data.getExtras().getParcelable("RESPONSE");
			deletePrivateCarddata(response);
			response.setHtmlAnswer("");//dont need to transfer that to all the other activitys and clients 
			// Only OK and FAILD are handled here; any other status ends the call without a
			// callback. For OK, the success dialog is skipped for NewAlias, but onResultSuccess
			// always runs.
			switch (response.getStatus()) {
			case OK: {
				if(response.getActionType()!=OPPayType.NewAlias) {
					OPUtils.openDialog(getMessageText("msg_success1_body"), context);
				}
				onResultSuccess(response);
				break;
			}
			case FAILD: {
				switch (response.getErrorStatus()) {
				// An uncertain outcome is shown to the user but still reported through
				// onResultSuccess.
				case AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN: {
					OPUtils.openDialog(response.getErrorStatus().getErrorDescription(this), context);
					onResultSuccess(response);
					break;
				}
				case AUTHORIZATION_REFUSED: {
					// A refused alias payment keeps the error text as the startup message and lets
					// the user choose another method. A refused payment of any other kind shows
					// the dialog and reports an error.
					if (comingFromPaymentWithAlias(data)) {
						setStartupMessage(response.getErrorStatus().getErrorDescription(this));
						startPaymentSelectionWithAlias(data);
					} else {
						OPUtils.openDialog(response.getErrorStatus().getErrorDescription(this), context);
						onResultError(response.getActionType(), response.getErrorStatus());
					}
					break;
				}
				default: {
					onResultError(response.getActionType(), response.getErrorStatus());
					break;
				}
				}
				break;
			}
			}
		}
	}

	/**
	 * Looks up a string resource by name. Any failure in the lookup yields "", so the dialog shows
	 * empty text rather than throwing.
	 */
	private String getMessageText(String key) {
		String retval="";
		try {
			retval=context.getString(OPUtils.getResId(
					context,
					OPUtils.resTypes.STRING,
					key));
		} catch (Exception e) {
			retval="";
		}
		return retval;
	}

	private void deletePrivateCarddata(OPServerResponse response) {
		if(response != null && response.getActionType() == OPPayType.NewPayment) {
		}
	}

	/**
	 * Re-sends the PAY_DATA and CREDENTIALS taken from the result intent on the current backend.
	 * Because the flag is set first, sendNewRequest goes to the selection screen.
	 */
	private void startPaymentSelectionWithAlias(Intent data) {
		OPPayData paydata = (OPPayData)OPUtils.getParcelableFromIntent(data, "PAY_DATA");
		_doPaymentSelectionWithAlias = true;
		sendNewRequest(paydata, (OPCredentials) OPUtils.getParcelableFromIntent(data, "CREDENTIALS"), (isProduction) ? OPActivity.Backend.PRODUCTION : OPActivity.Backend.TEST);
	}

	/**
	 * Returns false when the intent holds no PAY_DATA.
	 */
	private boolean comingFromPaymentWithAlias(Intent data) {
		boolean retval = false;
		OPPayData paydata = (OPPayData)OPUtils.getParcelableFromIntent(data, "PAY_DATA");
		if (paydata != null) {
			retval = (paydata.getPayType() == OPPayType.PaymentWithAlias) ? true : false;
		}
		return retval;
	}

	/**
	 * Stores a custom method list for the selection screen; a null or empty list falls back to
	 * getAllCards through getCards.
	 */
	public void sendNewRequest(OPPayData paydata, OPCredentials credentials, List<OPCardListItem> payMethods, OPActivity.Backend backend) {

		isProduction = (backend == OPActivity.Backend.PRODUCTION) ? true : false;
		_payMethods = payMethods;

		sendNewRequest(paydata, credentials, backend);
	}

	/**
	 * The bundle has no "CARDS", charset or startup message. New payments with POSTFINANCE,
	 * MAESTRO_INTERNATIONAL or TELENORPAY go straight to OPHiddenActivity. Other brands show
	 * OPNewOrderActivity only when the CVC is null. Alias payments with neither CVC nor alias show
	 * the card input screen; otherwise they use OPHiddenActivity.
	 */
	public void sendHiddenNewRequest(OPPayData paydata, OPCredentials credentials, Backend backend) {
		HIDDEN_MODE = true;
		isProduction = (backend == OPActivity.Backend.PRODUCTION) ? true : false;
		// Trims before checkAction so that a padded currency passes the three-character check.
		if (paydata.getPayType() != OPPayType.NewAlias && paydata.getCurrency() != null) {
			paydata.setCurrency(paydata.getCurrency().trim());
		}
		OPErrorAction actionError = checkAction(paydata);
		if (actionError != null) {
			onResultError(paydata.getPayType(), actionError);
		} else {
			Bundle bundle = new Bundle();
			bundle.putParcelable("CREDENTIALS", credentials);
			bundle.putParcelable("PAY_DATA", paydata);
			switch (paydata.getPayType()) {
			case NewPayment:
			case NewAlias:
			case NewPaymentWithSaveAlias:
				// Requires a non-null card and brand at this point.
				switch (paydata.getCard().getBrand()) {
				case POSTFINANCE:
				case MAESTRO_INTERNATIONAL:
				case TELENORPAY: {
					Intent intent = new Intent(this, OPHiddenActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTIVITY_HIDDEN_PAYMENT);	
				}
					break;
				default: {
					if(paydata.getCard().getCVC() == null) { // no CVC given: show the payment details dialog
						Intent intent = new Intent(this, OPNewOrderActivity.class);
						if (getMyVisualMaster() != null) {
							intent.putExtras(getMyVisualMaster().getVisualScheme());
						}
						intent.putExtras(bundle);
						startActivityForResult(intent, ACTIVITY_PAYMENT);
					} else {
						Intent intent = new Intent(this, OPHiddenActivity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, ACTIVITY_HIDDEN_PAYMENT);	
					}
				}
				}
				break;
			case PaymentWithAlias: {
				// neither CVC nor alias given, so the card input dialog is shown
				if (paydata.getCard().getCVC() == null && paydata.getCard().getAlias() == null) {
					OPCardPrototype cardProto = paydata.getCard();
					paydata.setCard(cardProto);
					Intent intent;
					if(paydata.getCard().getPaymentType() == OPCardType.CreditCard) {
						intent = new Intent(this, OPCreditCardActivity.class);
					} else {
						intent = new Intent(this, OPDirectDebitActivity.class);
						}
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTIVITY_ALIAS);
				} else {
					Intent intent = new Intent(this, OPHiddenActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTIVITY_HIDDEN_ALIAS);
				}
				break;
			}
			default: {
				Log.e(TAG, "sendHiddenNewRequest unknow PayType:"+paydata.getPayType());
			}
			}

		}
	}
	
	/**
	 * After validation, the new-payment types open the selection screen. PaymentWithAlias opens
	 * the card-detail screen preselected with the card's brand and type. When the one-shot flag is
	 * set, the flag is cleared and the selection screen opens whatever the pay type.
	 */
	public void sendNewRequest(OPPayData paydata, OPCredentials credentials, OPActivity.Backend backend) {

		isProduction = (backend == OPActivity.Backend.PRODUCTION) ? true : false;
		HIDDEN_MODE = false;
		if (paydata.getPayType() != OPPayType.NewAlias && paydata.getCurrency() != null) {
			paydata.setCurrency(paydata.getCurrency().trim());
		}
		OPErrorAction actionError = checkAction(paydata);
		if (actionError != null) {
			onResultError(paydata.getPayType(), actionError);
		} else {
			Bundle bundle = new Bundle();
			bundle.putParcelable("PAY_DATA", paydata);
			bundle.putParcelable("CREDENTIALS", credentials);
			// Copies into an ArrayList because putParcelableArrayList takes that type. The list
			// comes from getCards, so it is never empty.
			bundle.putParcelableArrayList("CARDS",
					new ArrayList<OPCardListItem>(getCards()));
			if (_doPaymentSelectionWithAlias == false) {
				switch (paydata.getPayType()) {
				case NewPayment:
				case NewAlias:
				case NewPaymentWithSaveAlias: {
					Intent intent = getIntentForPaymentSelection(bundle);
					startActivityForResult(intent, ACTIVITY_PAYMENT);
				}	break;
				case PaymentWithAlias: {
					Intent intent;
					intent = getIntentForPaymentDetails(paydata, bundle);
					startActivityForResult(intent, ACTIVITY_ALIAS);
					break;
				}
				default:
					Log.e(TAG, "sendNewRequest unknown gePayType:"+paydata.getPayType());
				}
			} else {
				_doPaymentSelectionWithAlias = false;
				Intent intent = getIntentForPaymentSelection(bundle);
				startActivityForResult(intent, ACTIVITY_PAYMENT);
			}
		}
	}

	/**
	 * Chooses credit-card or direct-debit input by the card's payment type. It adds the visual
	 * scheme, the bundle, the charset from this activity's intent and any startup message. Brand
	 * and type go under the selection keys that
	 * AbstractOPResponseActivity.getSelectedBrand/getSelectedPaymentType read back.
	 */
	private Intent getIntentForPaymentDetails(OPPayData paydata,
			Bundle bundle) {
		Intent intent;
		if(paydata.getCard().getPaymentType() == OPCardType.CreditCard) {
			intent = new Intent(this, OPCreditCardActivity.class);
		} else {
			intent = new Intent(this, OPDirectDebitActivity.class);
		}
		if (getMyVisualMaster() != null) {
			intent.putExtras(getMyVisualMaster().getVisualScheme());
		}
		intent.putExtras(bundle);
		setCharset(intent, getCharset());
		addStartupMessageToIntent(intent);
		OPUtils.addParcelableToIntent(intent, OPConstants.PAYMENT_SELECTION_BRAND, paydata.getCard().getBrand());
		OPUtils.addParcelableToIntent(intent, OPConstants.PAYMENT_SELECTION_TYPE, paydata.getCard().getPaymentType());
		return intent;
	}

	/**
	 * Builds the same extras as the detail intent, apart from the selected brand and type.
	 */
	private Intent getIntentForPaymentSelection(Bundle bundle) {
		Intent intent = new Intent(this, OPNewOrderActivity.class);
		if (getMyVisualMaster() != null) {
			intent.putExtras(getMyVisualMaster().getVisualScheme());
		}
		intent.putExtras(bundle);
		setCharset(intent, getCharset());
		addStartupMessageToIntent(intent);
		return intent;
	}

	private List<OPCardListItem> getCards() {
		return (_payMethods != null && !_payMethods.isEmpty()) ? _payMethods : getAllCards();
	}

	protected abstract void onResultSuccess(OPServerResponse response);
	protected abstract void onResultCancel();
	protected abstract void onResultError(OPPayType paytype, OPErrorAction errorAction);
	
	/**
	 * Logs the response and its error parts, then shows the error description in a dialog.
	 */
	@Override
	public void setError(OPServerResponse response) {
		Log.e(TAG,"response="+response);
		if(response==null) Log.d(TAG,"response == null");
		if(response.getErrorStatus() == null) Log.e(TAG,"response.getErrorStatus() == null");
		if(response.getErrorStatus().getErrorDescription(this) == null) Log.e(TAG,"response.getErrorStatus().getErrorDescription(this) == null");
		if(context==null) Log.e(TAG,"mContext == null");
		OPUtils.openDialog(response.getErrorStatus().getErrorDescription(this), context);
	}

	/**
	 * For OK, it sets RESULT_OK with the response but does not finish. For WEB_3D, it decodes the
	 * Base64 HTML and opens OPWebflowActivity. A FAILD that is refused or uncertain returns
	 * RESULT_OK and finishes, so the caller's onActivityResult handles those cases. Other failures
	 * only show a dialog and keep this screen open.
	 */
	@Override
	public void setResponse(OPServerResponse response) {
		if (response.getStatus() == OPActionStatus.OK) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("RESPONSE", response);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
		} else if (response.getStatus() == OPActionStatus.WEB_3D) {
			Intent intent = new Intent(this, OPWebflowActivity.class);
			intent.putExtra("HTML",
					OPUtils.decodeBase64(response.getHtmlAnswer()));
			startActivityForResult(intent, ACTIVITY_3D_SEC);
		} else if (response.getStatus() == OPActionStatus.FAILD) {
			if (response.getErrorStatus() == OPErrorAction.AUTHORIZATION_REFUSED || response.getErrorStatus() == OPErrorAction.AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("RESPONSE", response);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Log.d(TAG, String.valueOf(response));
				OPUtils.openDialog(response.getErrorStatus().getErrorDescription(this), context);
			}
		}
	}
	
	private void setStartupMessage(String errorDescription) {
		_startupMsg = errorDescription;
	}

	/**
	 * The message is delivered once: it is cleared after being added. A blank message is neither
	 * added nor cleared.
	 */
	private void addStartupMessageToIntent(Intent intent) {
		if(_startupMsg != null && _startupMsg.trim().length() != 0) {
			OPUtils.addStringToIntent(intent, "STARTUP_MSG", _startupMsg);
			_startupMsg = null;
		}
	}
	
}
