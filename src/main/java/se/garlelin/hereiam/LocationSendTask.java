/*
 * Builds a text describing where the device is and delivers it on whatever thread runs this
 * Runnable, reporting progress and results through notifications. The constructor only stores what
 * the caller passes in, and run() does all the work: it reads the preferences, composes the text
 * from the fix (address, time, coordinates, altitude and a map link), then takes one delivery
 * route. The errors builder and failedRecipients list are filled while sending and read back when
 * the summary notification is built. The shared notificationBuilder is reused for the "sending
 * ongoing" progress notice. All notices share notificationTag; ID 2 holds the progress, retry or
 * summary notice, and IDs from 3 upward hold per-failure notices when notificationAPIAtLeast16 is
 * false.
 */
package se.garlelin.hereiam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.compat.notification.ExpandedTextStyle;
import com.compat.notification.InboxStyle;
import com.compat.notification.NotificationBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.mail.AuthenticationFailedException;

/**
 * Task (to be executed in other thread) to send position asynchronously.
 */
final class LocationSendTask implements Runnable {

	/**
	 * Holder of the service object.
	 */
	final ServiceHolder owner;
	
	/**
	 * Body of the message to be sent.
	 */
	private final String message;

	/**
	 * Preferences with information about what to send, to whom etc.
	 */
	private final SharedPreferences prefs;

	/**
	 * Position information.
	 */
	private final Location location;
	
	/**
	 * Flag telling that the message is sent without a location.
	 */
	private final boolean skipLocation;

	/**
	 * Intent associated with this task
	 */
	private final Intent intent;
	
	/**
	 * Tag to identify notifications
	 */
	private final String notificationTag;
	
	/**
	 * Request code (for widgets)
	 */
	private final int requestCode;
	
	/**
	 * Flag telling that the notification API is at least 16 (action buttons and expanded styles)
	 */
	private final boolean notificationAPIAtLeast16;
	
	/**
	 * Handle to the notification manager
	 */
	private final NotificationManager notificationManager;
	
	/**
	 * Flag indicating that position info should be shared
	 * via a generic share intent.
	 */
	private final boolean useShareIntent;
	
	/**
	 * Flag indicating that position info should be handed over
	 * to another app.
	 */
	private final boolean useExternalApp;
	
	/**
	 * Recipients (phone numbers and e-mail addresses).
	 */
	private final String[] recipients;

	/**
	 * Notification builder instance
	 */
	private final NotificationBuilder notificationBuilder;

	/**
	 * Collected error messages
	 */
	private final StringBuilder errors;
	
	/**
	 * String array of ["name%%%number"] for entries where the number 
	 * is in the recipients array to be able to retrieve name from number.
	 */
	private final String[] contacts;
	
	/**
	 * List of all failed recipients
	 */
	private final List failedRecipients;

	/**
	 * Flag telling if the send was initiated from a request from another app
	 */
	private final boolean byRequest;

	/**
	 * Constructor that takes a service holder instance.
	 */
	LocationSendTask(final ServiceHolder owner, 
			final String message, 
			final SharedPreferences prefs,
			final Location location,
			final boolean skipLocation, 
			final Intent intent, 
			final String notificationTag, 
			final int requestCode,
			final boolean notificationAPIAtLeast16, 
			final NotificationManager notificationManager,
			final boolean useShareIntent, 
			final boolean useExternalApp, 
			final String[] recipients, 
			final NotificationBuilder notificationBuilder,
			final StringBuilder errors, 
			final List failedRecipients, 
			final String[] contacts, 
			final boolean byRequest) {
		
		// Every argument is stored by reference, so run() appends to the very errors builder and
		// failedRecipients list the caller passed in.
		this.owner = owner;
		this.message = message;
		this.prefs = prefs;
		this.location = location;
		this.skipLocation = skipLocation;
		this.intent = intent;
		this.notificationTag = notificationTag;
		this.requestCode = requestCode;
		this.notificationAPIAtLeast16 = notificationAPIAtLeast16;
		this.notificationManager = notificationManager;
		this.useShareIntent = useShareIntent;
		this.useExternalApp = useExternalApp;
		this.recipients = recipients;
		this.notificationBuilder = notificationBuilder;
		this.errors = errors;
		this.failedRecipients = failedRecipients;
		this.contacts = contacts;
		this.byRequest = byRequest;
		
	}

	/**
	 * Reads the preferences, builds the message text, then sends it by exactly one route: the
	 * share chooser, the app's own SMS and mail sending, or a chosen external app. If there is no
	 * location and skipLocation is off, it posts a retry notification and stops without sending.
	 */
	@Override
	public final void run() {
		/*
		 * Compose message
		 */
		String msg = message;

		// Defaults: SMS off, e-mail on, e-mail handed to the phone's e-mail app (app_email true),
		// and one shared mail rather than one per address (ind_email false).
		final boolean enableSMS = prefs.getBoolean("enable_sms", false);
		final boolean enableEmail = prefs.getBoolean("enable_email", true);
		final boolean appEmail = prefs.getBoolean("app_email", true);
		final boolean indEmail = prefs.getBoolean("ind_email", false);
		final boolean includeAddress = prefs.getBoolean("include_address", true);
		final boolean includeTime = prefs.getBoolean("include_time", true);
		final String emailSubject = prefs.getString(
				"email_subject", owner.context.getString(R.string.default_email_subject));
		final String accuracyUnit = prefs.getString("accuracy_unit", "metric");
		final boolean useURLshortening = prefs.getBoolean("shorten_url", true);
		final boolean useInfoQuery = prefs.getBoolean("maps_workaround", true);
		final boolean includeCoordinates = prefs.getBoolean("include_coords", false);
		final boolean includeAltitude = prefs.getBoolean("include_altitude", false);
		// The stored preference is the negation, so the default false means sent-message
		// notifications are shown.
		final boolean notificationsEnabled = !prefs.getBoolean("dont_notify_sent_messages", false);
		final boolean useNavURL = prefs.getBoolean("nav_url_pref", false);
		final String emailAddressPref = prefs.getString("email_address", "");
		// Spaces are removed from the account address, and a null stored value becomes an empty
		// string.
		final String emailAddress = (emailAddressPref == null) ? ""
				: emailAddressPref.replace(" ", "");
		final String emailPassword = prefs.getString("email_password", "");

		// When skipLocation is set, this block is skipped and msg stays exactly as passed in, possibly
		// null or blank, and sending still goes ahead.
		if (location != null && !skipLocation) {

			// Accuracy and altitude are read once and reused for the address suffix and the
			// altitude line.
			final boolean hasAcc = location.hasAccuracy();
			final float acc = location.getAccuracy();
			final boolean hasAlt = location.hasAltitude();
			final double alt = location.getAltitude();
			// Only "metric" or "imperial" produce text. Any other unit leaves accuracyText empty, so the
			// accuracy suffix becomes "(+/- )".
			final String accuracyText = hasAcc ? ("metric".equals(accuracyUnit) ?
					SharedUtils.roundAccuracy(acc) + " m" : 
					(
							"imperial".equals(accuracyUnit) ?
							SharedUtils.roundAccuracy(SharedUtils.metersToFeet(acc)) + " ft" : ""
					)
			) : "";
			// Altitude uses the same unit preference as accuracy, rounded with roundDistance
			// rather than roundAccuracy; for "imperial" it is cast to float before the feet
			// conversion, and any other unit gives empty text.
			final String altitudeText = hasAlt ? ("metric".equals(accuracyUnit) ?
					SharedUtils.roundDistance(alt) + " m" : 
					(
							"imperial".equals(accuracyUnit) ?
									SharedUtils.roundDistance(SharedUtils.metersToFeet((float) alt)) + " ft" : ""
					)
			) : "";
			// The time of the fix itself is formatted, not the time of sending.
			final long time = location.getTime();
			final String timeTxt = MessageService.formatTime(owner.context, time);

			/*
			 * Compose navigation/mapping URL
			 */
			String url = (useNavURL ?
					"http://maps.google.com/maps?daddr=" + (useInfoQuery ? "(" : "") 
					+ location.getLatitude()
					+ "%2C" 
					+ location.getLongitude() + (useInfoQuery ? ")" : "") :
						"http://maps.google.com/?z=16&q=" 
						+ (useInfoQuery ? "(" : "") 
						+ location.getLatitude()
						+ "%2C" 
						+ location.getLongitude() + (useInfoQuery ? ")" : ""));

			// The shortener result replaces the long link; on any exception the same long link is
			// rebuilt. With useInfoQuery the coordinates are wrapped in parentheses, and the comma
			// goes out encoded as %2C, e.g. latitude 59.3 and longitude 18.0 give "(59.3%2C18.0)".
			// With useNavURL the link uses daddr (a destination); otherwise it uses q with zoom
			// 16.
			if (useURLshortening) {
				try {
					url = UrlShortener.shortenUrl(url);
				} catch (final Exception e) {
					url = useNavURL ?
							"http://maps.google.com/maps?daddr=" + (useInfoQuery ? "(" : "") 
							+ location.getLatitude()
							+ "%2C" 
							+ location.getLongitude() + (useInfoQuery ? ")" : "") :
								"http://maps.google.com/?z=16&q=" 
								+ (useInfoQuery ? "(" : "") 
								+ location.getLatitude()
								+ "%2C" 
								+ location.getLongitude() + (useInfoQuery ? ")" : "");
				}
			}

			// Stays empty when addresses are off or the lookup yields nothing; later steps test it
			// with trim() before adding it.
			String address = "";
			if (includeAddress) {
				// Only the first of at most one reverse-geocoding result is used.
				final Geocoder geocoder = new Geocoder(owner.context, Locale.getDefault());
				try {
					final List<Address> places = geocoder.getFromLocation(
							location.getLatitude(), location.getLongitude(), 1);
					if (places != null && !places.isEmpty()) {
						final Address addr = places.get(0);
						final int lines = addr.getMaxAddressLineIndex();
						// The index bound is inclusive, and blank lines are skipped. A newline
						// follows every kept line except the one at the last index, so if the last
						// line is blank the text ends with a newline, e.g. lines "A", "B", "" give
						// "A\nB\n".
						for (int line = 0; line <= lines; line++) {
							final String addressLine = addr.getAddressLine(line);
							if (addressLine != null && !"".equals(addressLine.trim())) {
								address += addressLine;
								if (line != lines) {
									address += "\n";
								}
							}
						}
					}
					// Accuracy is only appended under a non-empty address, so with no address the
					// accuracy does not appear at all.
					if (hasAcc && !"".equals(address.trim())) {
						address += "\n(+/- " + accuracyText + ")";
					}

				} catch (final IOException e) {
					// Missing address information if failed to retrieve this
				}
			}

			// With no user text, each enabled field ends with "\n" and the link comes last, e.g.
			// address "Main St 1" and time "12:00" give "Main St 1\n12:00\n" plus the link. With
			// user text, that text comes first and each field is prefixed by "\n" instead.
			if (msg == null || msg.trim().length() == 0) {
				msg = "";

				if (includeAddress && !"".equals(address.trim())) {
					msg += address + "\n";
				}

				// Time is skipped when formatting returned null; the branch below for user text
				// has no such check.
				if (includeTime && (timeTxt != null)) {
					msg += timeTxt + "\n";
				}

				if (includeCoordinates) {
					// Each coordinate line has the form: abbreviation, formatCoordinate value,
					// then the formatLatitude or formatLongitude text in parentheses.
					msg += owner.context.getString(R.string.latitude_abbr) + " " 
							+ SharedUtils.formatCoordinate(location.getLatitude()) 
							+ " ("
							+ SharedUtils.formatLatitude(location.getLatitude()) 
							+ ")\n"
							+ owner.context.getString(R.string.longitude_abbr) + " " 
							+ SharedUtils.formatCoordinate(location.getLongitude()) 
							+ " ("
							+ SharedUtils.formatLongitude(location.getLongitude()) 
							+ ")\n";
				}

				if (includeAltitude && hasAlt) {
					msg += owner.context.getString(R.string.altitude_abbr) + " " + altitudeText
							+ "\n";
				}

				// The map link is always the last part of a composed message.
				msg += url;
			} else {
				if (includeAddress && !"".equals(address.trim())) {
					msg += "\n" + address;
				}

				if (includeTime) {
					msg += "\n" + timeTxt;
				}

				if (includeCoordinates) {
					msg += "\n" + owner.context.getString(R.string.latitude_abbr) + " " 
							+ SharedUtils.formatCoordinate(location.getLatitude()) 
							+ " ("
							+ SharedUtils.formatLatitude(location.getLatitude()) 
							+ ")\n"
							+ owner.context.getString(R.string.longitude_abbr) + " " 
							+ SharedUtils.formatCoordinate(location.getLongitude()) 
							+ " ("
							+ SharedUtils.formatLongitude(location.getLongitude()) 
							+ ")";
				}

				if (includeAltitude && hasAlt) {
					msg += "\n" + owner.context.getString(R.string.altitude_abbr) + " "
							+ altitudeText;
				}

				msg += "\n" + url;
			}
		} else {
			// Reached when location is null or skipLocation is set; only a missing fix stops the
			// run here.
			if (!skipLocation) {
				Log.w("HereIAM", "Failed to retrieve location");
				final NotificationBuilder verifyBuilder = new NotificationBuilder(owner.context);
				verifyBuilder.setAutoCancel(true)
						.setContentTitle(owner.context.getString(R.string.failed_to_retrieve_location))
						.applyDefaults();
				verifyBuilder.setTicker(
						owner.context.getString(R.string.failed_to_retrieve_location));
				// Maximum priority pushes the failure notice to the top of the list.
				verifyBuilder.setPriority(Notification.PRIORITY_MAX);

				/*
				 * Show re-try message
				 */
				intent.putExtra("notificationTag", notificationTag);
				// FLAG_ONE_SHOT lets the retry fire only once. The tag put in the intent above
				// lets the retried run cancel this notice.
				final PendingIntent pendingRetry = PendingIntent.getService(
						owner.context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
				// API 16 and up gets two action buttons, one opening the system location settings
				// and one retrying. Older APIs only say "touch to retry" and make the whole notice
				// the retry intent.
				if (notificationAPIAtLeast16) {
					verifyBuilder.setContentText(owner.context.getString(R.string.check_signal));
					final Intent settingsIntent =
							new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					final PendingIntent pendingSettings = PendingIntent.getActivity(
							owner.context, 0, settingsIntent, 0);
					verifyBuilder.addAction(R.drawable.ic_menu_mylocation, 
							owner.context.getString(R.string.general_settings), 
							pendingSettings);
					verifyBuilder.addAction(R.drawable.ic_menu_rotate, 
							owner.context.getString(R.string.general_retry),
							pendingRetry);
				} else {
					verifyBuilder.setContentText(owner.context.getString(R.string.touch_to_retry));
					verifyBuilder.setContentIntent(pendingRetry);
				}

				final Notification verifyNotification = verifyBuilder.build();
				// ID 2 is the same ID the progress and summary notices use, so this replaces any
				// "sending" notice under the same tag.
				notificationManager.notify(notificationTag, 2, verifyNotification);
				return;
			}
		}

		// The three routes are exclusive and tested in this order: share intent, built-in sending
		// (SMS and mail), then a chosen external app.
		if (useShareIntent) {
			/*
			 * Send via generic share intent
			 */
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			// NEW_TASK is required by Android when an activity is started from a context that is
			// not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			owner.context.startActivity(intent);
			// Only the hand-over is reported; what the receiving app does with the text is not
			// tracked.
			if (notificationsEnabled) {
				final NotificationBuilder sharedBuilder = new NotificationBuilder(owner.context);
				sharedBuilder.setAutoCancel(true)
						.setContentTitle(owner.context.getString(R.string.sending_finished))
						.applyDefaults();
				sharedBuilder.setTicker(owner.context.getString(R.string.sending_finished));
				sharedBuilder.setContentText(owner.context.getString(R.string.sending_handed_over_to_other_app));
				// The empty Intent gives the notice a content intent that names no target, and
				// auto-cancel clears the notice on tap.
				final Intent emptyIntent = new Intent();
				final PendingIntent pi = PendingIntent.getActivity(
						owner.context, 0, emptyIntent, 0);
				sharedBuilder.setContentIntent(pi);
				final Notification sharedNotification = sharedBuilder.build();
				notificationManager.notify(notificationTag, 2, sharedNotification);
			} else {
				// With notifications off, only the earlier progress notice at ID 2 is removed.
				notificationManager.cancel(notificationTag, 2);
			}

		} else if (!useExternalApp) {
			/*
			 * Send via built in methods
			 */
			// E-mail addresses handed over to the phone's e-mail app
			final List emails = new ArrayList();

			/*
			 * Set to true if no valid recipients
			 */
			boolean allEmpty = true;

			// count holds successful hand-overs, and total is every recipient, including those of
			// a disabled kind. nextID numbers the per-failure notices from 3 up, so they never
			// replace the notice at ID 2.
			final int notificationID = 2;
			final int total = recipients.length;
			int count = 0;
			int nextID = 3;
			// A recipient containing "@" counts as an e-mail address and any other as a phone
			// number. allEmpty stays true when no entry is of an enabled kind, which includes an
			// empty array.
			for (final String number : recipients) {
				if (number.contains("@") && enableEmail) {
					allEmpty = false;
				} else if (!number.contains("@") && enableSMS) {
					allEmpty = false;
				}
			}

			if (!allEmpty) {
				// Set after the first mail attempt, failed or not, so with ind_email off the
				// shared mail is tried only once.
				boolean mailAdded = false;
				for (final String number : recipients) {
					// Routing per recipient: an address goes to the app's own mail sending or to
					// the e-mail hand-over list depending on appEmail, and a number goes to SMS
					// when SMS is enabled.
					if (number.contains("@") && enableEmail && !appEmail) {
						/*
						 * Not using phone's e-mail capabilities --> use app's own
						 * sending
						 */
						if (!indEmail && mailAdded) {
							/*
							 * Skip other addresses if indEmail is false and
							 * app's e-mail functionality is enabled since one mail
							 * can cover all addresses to which e-mails should be
							 * sent
							 */
							continue;
						}

						// The shared progress notice is updated before each mail so it names the
						// address when mails are individual.
						try {
							notificationBuilder.setContentTitle(
									owner.context.getString(R.string.sending_ongoing));
							notificationBuilder.setContentText(indEmail ? owner.context
									.getString(R.string.sending_mail_to) + " "
									+ number : owner.context
									.getString(R.string.sending_mail));
							final Notification sendingNotification =
									notificationBuilder.build();
							notificationManager.notify(notificationTag,
									notificationID, sendingNotification);

							// The configured account is used both to log in and as the From
							// address.
							final MailSender sender = new MailSender(
									emailAddress, emailPassword);
							sender.setFrom(emailAddress);
							final List mailRecipients = new ArrayList();
							// The shared mail lists every entry containing "@", gathered from the
							// whole recipients array.
							if (!indEmail) {
								/*
								 * Gather list of recipients for all e-mail
								 * addresses in the recipients array
								 */
								for (final String rec : recipients) {
									if (rec.contains("@")) {
										mailRecipients.add(rec);
									}
								}
								sender.setTo(
										(String[]) (mailRecipients
												.toArray(new String[mailRecipients
														.size()])));
							} else {
								/*
								 * Individual e-mail activated --> send to
								 * specific add (number var)
								 */
								sender.setTo(new String[] { number });
							}
							sender.setBody(msg);
							sender.prepare();
							sender.setSubject(emailSubject);
							// A shared mail counts once per address, e.g. three addresses add 3 to
							// count, while an individual mail adds 1.
							if (sender.send()) {
								mailAdded = true;
								if (indEmail) {
									count += 1;
								} else {
									count += mailRecipients.size();
								}
							} else {
								// msg can only be null here when skipLocation is set, and that case is
								// checked before trim(). A non-blank message blames the mail
								// configuration. Otherwise the empty message is reported. Both are
								// caught below.
								if ((!skipLocation || msg != null)
										&& msg.trim().length() != 0) {
									throw new Exception(owner.context
											.getString(R.string.invalid_mail_config));
								} else {
									throw new Exception(
											owner.context
													.getString(R.string.empty_message));
								}
							}
						} catch (final Exception e) {
							// Any exception from building or sending the mail, including the two
							// thrown just above, ends up here.
							Log.e("HereIAM", indEmail ? "Failed to send mail to " + number :
								"Failed to send mail", e);
							// Without notificationAPIAtLeast16, each failure gets its own notification. With
							// it, failures are collected for the summary instead.
							if (!notificationAPIAtLeast16) {
								final NotificationBuilder failedBuilder = new NotificationBuilder(owner.context);
								failedBuilder.setAutoCancel(true)
								.setContentTitle(owner.context
										.getString(R.string.sending_failed))
								.applyDefaults();
								failedBuilder.setContentText((indEmail) ? owner.context
										.getString(R.string.failed_to_send_mail_to)
										+ " "
										+ number
										: owner.context
										.getString(R.string.failed_to_send_mail));
								failedBuilder
								.setTicker((indEmail) ? owner.context
										.getString(R.string.failed_to_send_mail_to)
										+ " "
										+ number
										: owner.context
										.getString(R.string.failed_to_send_mail));
								// Marking the mail as handled after a failure keeps the shared
								// mail from being retried for the next address.
								mailAdded = true;
								final Intent emptyIntent = new Intent();
								final PendingIntent pi = PendingIntent.getActivity(
										owner.context, 0, emptyIntent, 0);
								failedBuilder.setContentIntent(pi);
								final Notification failedNotification =
										failedBuilder.build();
								notificationManager.notify(notificationTag,
										nextID, failedNotification);
								nextID += 1;
							} else {
								// Only the first mail error is kept. A login failure is shown as
								// the localized account error, and a message that trims to "null"
								// is dropped.
								if (errors.toString().length() == 0) {
									if (e instanceof AuthenticationFailedException) {
										errors.append(owner.context
												.getString(R.string.invalid_email_account));
									} else if (e.getMessage() != null
											&& !e.getMessage().trim().equals("null")) {
										errors.append(e.getMessage().trim());
									}
								}
								mailAdded = true;
								// A failed shared mail marks every address as failed; an
								// individual failure marks only that address.
								if (!indEmail) {
									for (final String rec : recipients) {
										if (rec.contains("@")) {
											failedRecipients.add(rec);
										}
									}
								} else {
									failedRecipients.add(number);
								}
							}
						}
					} else if (number.contains("@") && enableEmail && appEmail) {
						// Collected for one e-mail hand-over after the loop instead of one
						// hand-over per address.
						emails.add(number);
					} else if (!number.contains("@") && enableSMS) {
						// The shared progress notice names the number about to be texted.
						notificationBuilder.setContentTitle(owner.context
								.getString(R.string.sending_ongoing));
						notificationBuilder.setContentText(owner.context
								.getString(R.string.sending_sms_to)
								+ " " + number);
						final Notification sendingNotification = notificationBuilder.build();
						notificationManager.notify(notificationTag, notificationID, 
								sendingNotification);

						final SmsManager sms = SmsManager.getDefault();
						// Putting the number in the action gives each recipient a distinct
						// PendingIntent. PendingIntents are matched without comparing extras, so
						// with the same action, request code 0 and flags 0, recipients would share
						// one intent and its first extras.
						final Intent intentSent = new Intent(
								"se.garlelin.hereiam.smsstatus" + number);
						// The first contact entry containing the number as a substring is used. An
						// entry "Anna%%%0701" sets name "Anna" and number "0701", and an entry
						// without the separator is put whole into "number".
						for (final String string : contacts) {
							if (string.contains(number)) {
								if (string.contains("%%%")) {
									final String[] nameAndNumberParts =
											string.split("%%%");
									if (nameAndNumberParts.length == 2) {
										intentSent.putExtra(
												"name", nameAndNumberParts[0]);
										intentSent.putExtra(
												"number", nameAndNumberParts[1]);
									}
								} else {
									intentSent.putExtra("number", string);
								}
								break;
							}
						}
						// The explicit class sends the status broadcast only to SMSStatusReceiver,
						// whatever the action string is.
						intentSent.setClass(
								owner.context, SMSStatusReceiver.class);
						final PendingIntent sentIntent =
								PendingIntent.getBroadcast(owner.context, 0, intentSent, 0);

						// Index 0 of calculateLength is the number of SMS parts the text needs;
						// more than one part selects multipart sending.
						final int parts = SmsMessage.calculateLength(
								msg, false)[0];
						try {
							final String normalizedNumber =
									MessageService.cleanPhoneNumber(number);
							// A number that cleanPhoneNumber rejects raises the same exception
							// type as SmsManager's argument errors, so both go through the one
							// failure handler below.
							if (normalizedNumber != null) {
								if (parts > 1) {
									ArrayList<String> pieces =
											sms.divideMessage(msg);
									if (pieces == null) {
										pieces = new ArrayList<String>();
									}
									final ArrayList<PendingIntent> intents =
											new ArrayList<PendingIntent>();
									// Every piece gets the same sent intent, so the receiver gets
									// one callback per piece.
									for (int i = 0; i < pieces.size(); i++) {
										intents.add(sentIntent);
									}
									sms.sendMultipartTextMessage(normalizedNumber,
											null, pieces, intents, null);
								} else {
									sms.sendTextMessage(normalizedNumber, null, msg, 
											sentIntent, null);
								}
								// Counts the hand-over to SmsManager; the actual send result only
								// reaches SMSStatusReceiver.
								count += 1;
							} else {
								throw new IllegalArgumentException(owner.context
										.getString(R.string.invalid_phone_number));
							}
							
						} catch (final IllegalArgumentException e) {
							// Without notificationAPIAtLeast16, each failed number gets its own
							// notice at the next free ID: 3, 4 and so on.
							if (!notificationAPIAtLeast16) {
								final NotificationBuilder failedBuilder = new NotificationBuilder(owner.context);
								failedBuilder.setAutoCancel(true)
								.setContentTitle(owner.context
										.getString(R.string.failed_to_send_sms_to)
										+ " " + number)
										.applyDefaults();
								failedBuilder.setContentText(e.getMessage());
								failedBuilder
								.setTicker(owner.context
										.getString(R.string.failed_to_send_sms_to)
										+ " " + number);
								final Intent emptyIntent = new Intent();
								final PendingIntent pi =
										PendingIntent.getActivity(owner.context,
												0, emptyIntent, 0);
								failedBuilder.setContentIntent(pi);
								Notification failedNotification = failedBuilder.build();
								notificationManager.notify(notificationTag,
										nextID, failedNotification);
								nextID += 1;
							} else {
								/*
								 * Note that since the code to generate the
								 * notification is the last in this block, there
								 * is no need for 'continue;' here.
								 */
								if (e.getMessage() != null) {
									// Identical messages are added only once, so several numbers
									// with the same fault show one reason.
									if (!errors.toString().contains(e.getMessage())) {
										errors.append(e.getMessage());
									}
								}
								failedRecipients.add(number);
							}
						}
					}
				}

				// All addresses collected for the phone's e-mail app go in one ACTION_SEND intent
				// with EXTRA_EMAIL.
				if (!emails.isEmpty()) {
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("plain/text");
					intent.putExtra(
							Intent.EXTRA_EMAIL,
							(String[]) emails.toArray(new String[emails.size()]));
					intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
					intent.putExtra(Intent.EXTRA_TEXT, msg);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					owner.context.startActivity(intent);
				}

				// The first branch covers SMS sent beside a hand-over to the e-mail app, the second a plain
				// hand-over to the e-mail app with nothing sent or failed. The third, with
				// notificationAPIAtLeast16, builds the detailed summary.
				if ((appEmail && emails.size() != 0) || notificationAPIAtLeast16) {
					/*
					 * Create notification about success etc.
					 */
					if (appEmail && count > 0
							&& !notificationAPIAtLeast16) {
						// Shows the SMS "x of y" text with total counting every recipient, e.g. 2
						// SMS sent and 2 addresses handed to the e-mail app give 2 of 4.
						if (notificationsEnabled || count == 0) {
							final NotificationBuilder sentBuilder = new NotificationBuilder(owner.context);
							// The branch requires notificationAPIAtLeast16 to be false, so
							// auto-cancel is off here and the notice stays after a tap.
							sentBuilder.setAutoCancel(notificationAPIAtLeast16)
							.setContentTitle((count == 0) ? owner.context
									.getText(R.string.sending_failed)
									: owner.context
									.getText(R.string.sending_finished))
									.applyDefaults();
							sentBuilder.setContentText(owner.context
									.getText(R.string.sms_sent_to_x_of_y)
									.toString().replace("$1", "" + count)
									.replace("$2", "" + total));
							sentBuilder.setTicker((count == 0) ? owner.context
									.getText(R.string.sending_failed)
									: owner.context
									.getText(R.string.sending_finished));
							// Passes null as the subject, while the other summaries pass
							// emailSubject.
							MessageService.addViewMessageAction(owner.context,
									sentBuilder, notificationTag, msg, null, notificationAPIAtLeast16);
							final Notification sentNotification = sentBuilder.build();
							notificationManager.notify(notificationTag, notificationID, 
									sentNotification);
						} else {
							notificationManager.cancel(notificationTag, notificationID);
						}
					} else if (appEmail && count == 0 
							&& failedRecipients.isEmpty()) {
						// Nothing went through the built-in senders and nothing failed, so the
						// only result was the hand-over to the e-mail app.
						if (notificationsEnabled) {
							final NotificationBuilder sentBuilder = new NotificationBuilder(owner.context);
							sentBuilder.setAutoCancel(true).setContentTitle(owner.context
									.getText(R.string.sending_finished))
									.applyDefaults();
							sentBuilder.setTicker(owner.context.getText(R.string.sending_finished));
							sentBuilder.setContentText(owner.context.getText(R.string.sending_handed_over_to_email_app));
							final Intent emptyIntent = new Intent();
							final PendingIntent pi = PendingIntent.getActivity(
									owner.context, 0, emptyIntent, 0);
							sentBuilder.setContentIntent(pi);
							final Notification sharedNotification = sentBuilder.build();
							notificationManager.notify(notificationTag, notificationID,
									sharedNotification);
						} else {
							notificationManager.cancel(notificationTag, notificationID);
						}
					} else if (notificationAPIAtLeast16) {
						// The summary is shown even with notifications off when sending was
						// requested by another app, nothing was sent, or something failed.
						if (notificationsEnabled || byRequest || count == 0 
								|| !failedRecipients.isEmpty()) {
							final NotificationBuilder sentBuilder = new NotificationBuilder(owner.context);
							sentBuilder.setAutoCancel(notificationAPIAtLeast16)
							.setContentTitle(byRequest ? owner.context.getText(R.string.send_by_request_name) :
								((count == 0) ? owner.context
									.getText(R.string.sending_failed)
									: owner.context
									.getText(R.string.sending_finished)))
									.applyDefaults();
							sentBuilder.setTicker((count == 0) ? owner.context
									.getText(R.string.sending_failed)
									: owner.context
									.getText(R.string.sending_finished));
							MessageService.addViewMessageAction(owner.context,
									sentBuilder, notificationTag, msg, 
									emailSubject, notificationAPIAtLeast16);
							// Failure summary as inbox lines: "x of y", a header, one line per
							// failed recipient and the first error. Each failed entry is resolved
							// through contacts, e.g. failed "0701" with contact "Anna%%%0701" adds
							// "\"Anna\" 0701"; a failed entry with no matching contact adds no
							// line.
							if (!failedRecipients.isEmpty()) {
								final InboxStyle sentStyle = new InboxStyle();
								sentStyle.addLine(
										owner.context.getText(R.string.location_sent_to_x_of_y)
										.toString().replace("$1", "" + count)
										.replace("$2", "" + total));
								sentStyle.addLine(owner.context.getText(
										R.string.failed_to_send_to_the_following));
								for (final Object fail : failedRecipients) {
									for (final String string : contacts) {
										if (string.contains((String) fail)) {
											if (string.contains("%%%")) {
												final String[] nameAndNumberParts =
														string.split("%%%");
												if (nameAndNumberParts.length == 2) {
													sentStyle.addLine(
															"\"" + nameAndNumberParts[0] + "\" " 
																	+ nameAndNumberParts[1]);
												}
											} else {
												sentStyle.addLine(string);
											}
											break;
										}
									}
								}
								// Only a non-blank collected error adds the error line.
								if (errors.toString().trim().length() != 0) {
									sentStyle.addLine(owner.context.getText(R.string.general_error)
											+ ": " + errors.toString());
								}
								sentBuilder.setStyle(sentStyle);
							} else if (byRequest) {
								// Here intent is the task's field, since the local Intent made for
								// the e-mail hand-over is out of scope. Name "Anna" with first
								// recipient "0701" gives "Anna (0701)"; with no name just "0701";
								// with no recipients the number part is empty.
								final String messageContactName = 
										intent.getStringExtra("contactName");
								final String[] recptsFromMsg = 
										intent.getStringArrayExtra("editRecipients");
								final String recipientNumber;
								if (recptsFromMsg != null
										&& recptsFromMsg.length > 0) {
									recipientNumber = recptsFromMsg[0];
								} else {
									recipientNumber = "";
								}
								final String nameAndNumber;
								if (messageContactName != null
										&& messageContactName.trim().length() > 0) {
									nameAndNumber =
											messageContactName + " (" + recipientNumber + ")";
								} else {
									nameAndNumber =
											recipientNumber;
								}
								final String notificationText = owner.context.getString(
										R.string.location_sent_to) + " " + nameAndNumber;
								sentBuilder.setContentText(notificationText);
								final ExpandedTextStyle sentStyle =
										new ExpandedTextStyle()
								.bigText(notificationText);
								sentBuilder.setStyle(sentStyle);
							} else {
								// $1 and $2 in the resource text are replaced by count and total,
								// e.g. 3 and 4.
								final String notificationText = owner.context
										.getText(R.string.location_sent_to_x_of_y)
										.toString().replace("$1", "" + count)
										.replace("$2", "" + total);
								sentBuilder.setContentText(notificationText);
								final ExpandedTextStyle sentStyle =
										new ExpandedTextStyle()
								.bigText(notificationText);
								sentBuilder.setStyle(sentStyle);
								sentBuilder.setContentText(notificationText);
							}
							final Notification sentNotification = sentBuilder.build();
							notificationManager.notify(notificationTag, notificationID, sentNotification);
						} else {
							notificationManager.cancel(notificationTag, notificationID);
						}
					} else {
						// Any other case only removes the progress notice at ID 2.
						notificationManager.cancel(notificationTag, notificationID);
					}

				} else {
					// Reached when no e-mail was handed to the e-mail app and
					// notificationAPIAtLeast16 is false. A count of 0 forces the notice and gives
					// it the "sending failed" title.
					if (notificationsEnabled || count == 0 || byRequest) {
						final NotificationBuilder sentBuilder = new NotificationBuilder(owner.context);
						sentBuilder.setAutoCancel(notificationAPIAtLeast16)
						.setContentTitle((count == 0) ? owner.context.getText(R.string.sending_failed)
								: owner.context.getText(R.string.sending_finished))
								.applyDefaults();
						// Same recipient text as the API 16 by-request summary, again read from
						// the task's own intent.
						if (byRequest) {
							final String messageContactName = 
									intent.getStringExtra("contactName");
							final String[] recptsFromMsg = 
									intent.getStringArrayExtra("editRecipients");
							final String recipientNumber;
							if (recptsFromMsg != null
									&& recptsFromMsg.length > 0) {
								recipientNumber = recptsFromMsg[0];
							} else {
								recipientNumber = "";
							}
							final String nameAndNumber;
							if (messageContactName != null
									&& messageContactName.trim().length() > 0) {
								nameAndNumber =
										messageContactName + " (" + recipientNumber + ")";
							} else {
								nameAndNumber =
										recipientNumber;
							}
							final String notificationText = owner.context.getText(
									R.string.location_sent_to) + " " + nameAndNumber;
							sentBuilder.setContentText(notificationText);
						} else {
							sentBuilder.setContentText(owner.context
									.getText(R.string.location_sent_to_x_of_y)
									.toString().replace("$1", "" + count)
									.replace("$2", "" + total));
						}
						sentBuilder.setTicker(
								(count == 0) ? owner.context
										.getText(R.string.sending_failed) : owner.context
										.getText(R.string.sending_finished));
						MessageService.addViewMessageAction(owner.context,
								sentBuilder, notificationTag, msg, emailSubject, notificationAPIAtLeast16);
						final Notification sentNotification = sentBuilder.build();
						notificationManager.notify(notificationTag, notificationID, sentNotification);
					} else {
						notificationManager.cancel(notificationTag, notificationID);
					}
				}
			} else {
				// No recipient of an enabled kind: this notice is posted even with notifications
				// off, and both a tap and its action open HereIAmActivity.
				final NotificationBuilder failedBuilder = new NotificationBuilder(owner.context);
				failedBuilder.setAutoCancel(true).setContentTitle(
						owner.context
						.getString(R.string.no_valid_recipients)).applyDefaults();
				failedBuilder
				.setContentText(owner.context
						.getString(R.string.check_app_settings));
				failedBuilder.setTicker(owner.context
						.getString(R.string.no_valid_recipients));
				final Intent settingsIntent = new Intent(owner.context,
						HereIAmActivity.class);
				final PendingIntent pi = PendingIntent.getActivity(
						owner.context, 0, settingsIntent, 0);
				failedBuilder
				.addAction(R.drawable.ic_launcher,
						owner.context
						.getString(R.string.general_settings),
						pi);
				failedBuilder.setContentIntent(pi);
				final Notification failedNotification = failedBuilder.build();
				notificationManager.notify(notificationTag, notificationID,
						failedNotification);
			}
		} else {
			// The app chosen for this requestCode is looked up, and its subtitle is used as the
			// package name of the target app.
			final ContactItem item = WidgetConfigureActivity
					.getSpecificApp(owner.context, requestCode);
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Stays false when no app is stored, its package text is blank, or no activity in that
			// package accepts the intent.
			boolean openAppOK = false;
			if (item != null
					&& item.getSubtitle() != null
					&& item.getSubtitle().trim().length() > 0) {
				// setPackage limits resolution to that one package, so a removed app raises
				// ActivityNotFoundException instead of offering other apps.
				intent.setPackage(item.getSubtitle());
				try {
					owner.context.startActivity(intent);
					openAppOK = true;
				} catch (final ActivityNotFoundException e) {
					// The app was removed since it was chosen.
				}
			}
			// A missing or removed package always produces a failure notification. item.getName()
			// below is only read when openAppOK is true, which means item is not null.
			if (notificationsEnabled || !openAppOK) {
				final NotificationBuilder notificationSentBuilder =
						new NotificationBuilder(owner.context);
				notificationSentBuilder.setAutoCancel(true).setContentTitle(
						openAppOK ? owner.context
								.getString(R.string.sending_finished)
								: owner.context
								.getString(R.string.sending_failed))
								.applyDefaults();
				notificationSentBuilder.setTicker(
						openAppOK ? owner.context
								.getString(R.string.sending_finished)
								: owner.context
								.getString(R.string.sending_failed));
				notificationSentBuilder.setContentText(openAppOK ? owner.context
						.getString(R.string.sending_handed_over_to)
						+ " "
						+ item.getName() + "."
						: owner.context
						.getString(R.string.other_apps_error));
				final Intent emptyIntent = new Intent();
				final PendingIntent pi = PendingIntent.getActivity(
						owner.context, 0, emptyIntent, 0);
				notificationSentBuilder.setContentIntent(pi);
				final Notification notificationSent = notificationSentBuilder
						.build();
				notificationManager.notify(notificationTag, 2,
						notificationSent);
			} else {
				// With notifications off and a successful hand-over, only the earlier notice at ID
				// 2 is removed.
				notificationManager.cancel(notificationTag, 2);
			}

		}
	}
}
