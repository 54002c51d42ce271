/*
 * Turns the VAST XML in DefaultManager.Response into shared static fields on DefaultManager and
 * rows in SQLHelper, then downloads the creative files and decides whether an ad is available. A
 * single XmlPullParser pass matches element names and, for each recognised tag, steps to its text
 * and stores it. Tracking URLs are written to the database at once under the current AdId, so an
 * Ad start tag must come before its trackers. After the pass, the ad row is inserted or updated
 * only when both a question and an answer were found. The finally block then downloads the
 * companion image and media file, checks the shared icon and font paths, and removes the stored
 * trackers if the ad ends up unavailable; callers read the outcome from DefaultManager.AdId and
 * DefaultManager.isAdAvailable.
 */
package com.garlalin.watchandengagesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garlalin.watchandengagesdk.database.SQLHelper;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class VastParser {

	/**
	 * Runs synchronously and returns nothing. It reads DefaultManager.Response, which must be set
	 * before the call, and makes the WrapperSupport and UtilsDownloader calls inline before
	 * returning.
	 */
	public static void ParseResponse(Context cycleContext) {
		SQLHelper DAO = SQLHelper.getInstance(cycleContext);
		// mediaFileUrltemp is declared outside the try so the finally block can still use whatever
		// URL was found before an exception.
		boolean isNewAd = false;
		String mediaFileUrltemp = null;
		try {
			// Resets the per-ad shared state so values from an earlier response cannot leak into
			// this one. With ParserJob false, the finally block treats the ad as unavailable
			// unless the database save succeeds.
			DefaultManager.AdId = 0;
			DefaultManager.question="";
			DefaultManager.answer="";
			DefaultManager.isAdAvailable = false;
			DefaultManager.ParserJob = false;
			DefaultManager.trackingNonLinear = false;
			DefaultManager.ClickUrl = "";
			DefaultManager.AdCap = 0;
			DefaultManager.companionAdUrl = "";
			DefaultManager.companionClickThrough = "";

			// factory instance of Xml pull parser
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			// reading the response text from the web service call
			xmlPullParser.setInput(new StringReader(DefaultManager.Response));
			int eventType = xmlPullParser.getEventType();
			// getName() is non-null for both start and end tags, so the checks below see both.
			// Each block may move the parser forward, so later checks in the same pass see the new
			// position, and the next() at the bottom then advances once more.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (xmlPullParser.getName() != null) {
					// Matches the start or the end tag. Once set, the flag stays true for the rest
					// of the document, so the Impression block and the first Tracking block are
					// skipped for every later element.
					if (xmlPullParser.getName().equals("NonLinearAds")){
						DefaultManager.trackingNonLinear=true;
					}
					if (xmlPullParser.getName().equalsIgnoreCase("Ad")
							&& xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
						// The first attribute must hold a numeric id. Integer.parseInt throws on
						// any other text, which ends in the catch with ParserJob still false.
						// capStr1 gains one entry per ad; for AdId 123 it appends "#123".
						String AdID = xmlPullParser.getAttributeValue(0);
						DefaultManager.AdId = Integer.parseInt(AdID);
						DefaultManager.capStr1 = DefaultManager.capStr1.concat("#" + DefaultManager.AdId);
						// Two next() calls step past the Ad start tag, so the checks below run on
						// the event that follows it.
						xmlPullParser.next();
						xmlPullParser.next();
					}
					// Handles a wrapper. The placeholder is replaced with the app's package name,
					// then WrapperSupport returns the media URL. A later MediaFile tag overwrites
					// that URL, because the last assignment wins.
					if (xmlPullParser.getName().equalsIgnoreCase("VASTAdTagURI")) {
						xmlPullParser.next();
						DefaultManager.VASTAdTagURI = xmlPullParser.getText()
								.trim();
						if(DefaultManager.VASTAdTagURI.contains("%25zzappname%25")){
							DefaultManager.VASTAdTagURI = DefaultManager.VASTAdTagURI.replace("%25zzappname%25", cycleContext.getPackageName());
						}
						mediaFileUrltemp = WrapperSupport.getResponse(cycleContext, DefaultManager.VASTAdTagURI);
						xmlPullParser.next();
					}
					// The comparison is on the whole name, so CompanionClickThrough does not match
					// here and is handled separately below.
					if (xmlPullParser.getName()
							.equalsIgnoreCase("clickthrough")) {
						xmlPullParser.next();
						DefaultManager.ClickUrl = xmlPullParser.getText().trim();
						xmlPullParser.next();
					}
					// Applies only while no NonLinearAds tag has been seen. The first attribute
					// picks the tracker id: "IMP" and "TUUID" are stored under different ids, and
					// any other value is ignored, leaving the parser on the start tag.
					if (xmlPullParser.getName().equalsIgnoreCase("Impression") && DefaultManager.trackingNonLinear == false
							&& xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
						String imptype = xmlPullParser.getAttributeValue(0);
						if (imptype.equals("IMP")) {
							xmlPullParser.next();
							// An empty Impression element gives no text, so nothing is stored and
							// the parser is not advanced past its end tag here.
							if (xmlPullParser.getText() != null) {
								DefaultManager.ImpressionUrl = xmlPullParser.getText().trim();
								DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.impressionURLId, DefaultManager.ImpressionUrl);
								xmlPullParser.next();
							}
						}
						if (imptype.equals("TUUID")) {
							xmlPullParser.next();
							if (xmlPullParser.getText() != null) {
								DefaultManager.ImpressionTuuidUrl = xmlPullParser.getText().trim();
								DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.impressionTuuidURLId, DefaultManager.ImpressionTuuidUrl);
								xmlPullParser.next();
							}
						}
					}
					if (xmlPullParser.getName().equalsIgnoreCase(
							"ClickTracking")) {
						xmlPullParser.next();
						DefaultManager.ClickTracking = xmlPullParser.getText().trim();
						DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.ClickTrackingId, DefaultManager.ClickTracking);
						xmlPullParser.next();
					}
					// Only logged and kept in the local variable; it reaches the database later
					// through parserToDB or updateParser.
					if (xmlPullParser.getName().equalsIgnoreCase("mediafile")) {
						xmlPullParser.next();
						mediaFileUrltemp = xmlPullParser.getText().trim();
						Log.i("MediaFile", mediaFileUrltemp);
						xmlPullParser.next();
					}
					// The first attribute names the event. Each matching branch steps to the text,
					// keeps it in DefaultManager, adds a row keyed by AdId and its own id, and
					// then steps to the end tag. A name matching no branch leaves the parser on
					// the start tag, so the block further down can still handle it.
					if (xmlPullParser.getName().equalsIgnoreCase("Tracking") && DefaultManager.trackingNonLinear == false
							&& xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
						String event = xmlPullParser.getAttributeValue(0);
						if (event.equals("Errors")) {
							xmlPullParser.next();
							DefaultManager.errors = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.errorsId, DefaultManager.errors);
							xmlPullParser.next();
						}if (event.equals("progress")) {
							// The progress offset is the second attribute. Only the 10, 15, 20 and
							// 30 second offsets are stored; any other offset is skipped with two
							// next() calls and writes nothing.
							String timeprogress = xmlPullParser.getAttributeValue(1);
							if (timeprogress.equals("00:00:10.000")) {
								xmlPullParser.next();
								DefaultManager.progress10 = xmlPullParser.getText().trim();
								DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.TenSecondsProgressId, DefaultManager.progress10);
								xmlPullParser.next();
							}else if (timeprogress.equals("00:00:15.000")) {
								xmlPullParser.next();
								DefaultManager.progress15 = xmlPullParser.getText().trim();
								DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.FifteenSecondsProgressId, DefaultManager.progress15);
								xmlPullParser.next();
							}else if (timeprogress.equals("00:00:20.000")) {
								xmlPullParser.next();
								DefaultManager.progress20 = xmlPullParser.getText().trim();
								DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.TwentySecondsProgressId, DefaultManager.progress20);
								xmlPullParser.next();
							}else if (timeprogress.equals("00:00:30.000")) {
								xmlPullParser.next();
								DefaultManager.progress30 = xmlPullParser.getText().trim();
								DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.ThirtySecondsProgressId, DefaultManager.progress30);
								xmlPullParser.next();
							}else{
								xmlPullParser.next();
								xmlPullParser.next();
							}
						}
						// event is read once per element, so at most one of these branches
						// matches. The branches differ only in the field and tracker id they use.
						if (event.equals("close")) {
							xmlPullParser.next();
							DefaultManager.close = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.closeId, DefaultManager.close);
							xmlPullParser.next();
						}
						if (event.equals("acceptInvitation")) {
							xmlPullParser.next();
							DefaultManager.acceptInvitation = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.acceptInvitationId, DefaultManager.acceptInvitation);
							xmlPullParser.next();
						}
						if (event.equals("collapse")) {
							xmlPullParser.next();
							DefaultManager.collapse = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.collapseId, DefaultManager.collapse);
							xmlPullParser.next();
						}
						if (event.equals("expand")) {
							xmlPullParser.next();
							DefaultManager.expand = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.expandId, DefaultManager.expand);
							xmlPullParser.next();
						}
						if (event.equals("fullscreen")) {
							xmlPullParser.next();
							DefaultManager.fullscreen = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.fullscreenId, DefaultManager.fullscreen);
							xmlPullParser.next();
						}
						if (event.equals("resume")) {
							xmlPullParser.next();
							DefaultManager.resume = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.resumeId, DefaultManager.resume);
							xmlPullParser.next();
						}
						if (event.equals("rewind")) {
							xmlPullParser.next();
							DefaultManager.rewind = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.RewindId, DefaultManager.rewind);
							xmlPullParser.next();
						}
						if (event.equals("pause")) {
							xmlPullParser.next();
							DefaultManager.pause = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.PauseId, DefaultManager.pause);
							xmlPullParser.next();
						}
						if (event.equals("unmute")) {
							xmlPullParser.next();
							DefaultManager.unmute = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.unmuteId, DefaultManager.unmute);
							xmlPullParser.next();
						}
						if (event.equals("mute")) {
							xmlPullParser.next();
							DefaultManager.mute = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.muteId, DefaultManager.mute);
							xmlPullParser.next();
						}
						if (event.equals("midpoint")) {
							xmlPullParser.next();
							DefaultManager.midpointUrl = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.MidQuartileId, DefaultManager.midpointUrl);
							xmlPullParser.next();
						}
						if (event.equals("firstQuartile")) {
							xmlPullParser.next();
							DefaultManager.firstQuartileUrl = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.FirstQuartileId, DefaultManager.firstQuartileUrl);
							xmlPullParser.next();
						}
						if (event.equals("thirdQuartile")) {
							xmlPullParser.next();
							DefaultManager.thirdQuartileUrl = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.ThirdQuartileId, DefaultManager.thirdQuartileUrl);
							xmlPullParser.next();
						}
						if (event.equals("complete")) {
							xmlPullParser.next();
							DefaultManager.completeUrl = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.CompleteId, DefaultManager.completeUrl);
							xmlPullParser.next();
						}

						if (event.equals("start")) {
							xmlPullParser.next();
							DefaultManager.startUrl = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.StartId, DefaultManager.startUrl);
							xmlPullParser.next();
						}
						if (event.equals("creativeView")) {
							xmlPullParser.next();
							DefaultManager.creativeView = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.creativeViewId, DefaultManager.creativeView);
							xmlPullParser.next();
						}
					}
					// This URL is the companion image downloaded in the finally block. An empty
					// value there means no companion is needed.
					if (xmlPullParser.getName().equalsIgnoreCase(
							"StaticResource")) {
						xmlPullParser.next();
						DefaultManager.companionAdUrl = xmlPullParser.getText().trim();
						Log.d("Companion Ad URL", DefaultManager.companionAdUrl);
						xmlPullParser.next();
					}
					if (xmlPullParser.getName().equalsIgnoreCase(
							"CompanionClickThrough")) {
						xmlPullParser.next();
						DefaultManager.companionClickThrough = xmlPullParser.getText().trim();
						Log.d("Companion Click through", DefaultManager.companionClickThrough);
						xmlPullParser.next();
					}
					// An fcv of 0 falls back to deviceCap, and the result is stored as the track
					// count. For AdCap 5, capStr2 gains "4,1#0,24:". Text that is not a number
					// throws into the catch.
					if (xmlPullParser.getName().equalsIgnoreCase("fcv")) {
						xmlPullParser.next();
						DefaultManager.AdCap = Integer.parseInt(xmlPullParser.getText().trim());
						if(DefaultManager.AdCap == 0)
							DefaultManager.AdCap = DefaultManager.deviceCap;
						DAO.setTrackCount(DefaultManager.AdId, DefaultManager.AdCap);
						DefaultManager.capStr2 = DefaultManager.capStr2.concat((DefaultManager.AdCap - 1) + ",1#0,24:");
						xmlPullParser.next();
					}
					// The element's text is itself an XML string. It is parsed with a second
					// parser only if it starts with "<AdProperties>"; otherwise question and
					// answer stay empty and the ad is not saved.
					if (xmlPullParser.getName().equalsIgnoreCase(
							"CP_AD_META")) {
						xmlPullParser.next();
						String adMetaNode = xmlPullParser.getText().trim();
						if(adMetaNode != null && adMetaNode.length()>0 && adMetaNode.startsWith("<AdProperties>")){
							XmlPullParserFactory factoryAdMeta = XmlPullParserFactory.newInstance();
							XmlPullParser xmlPPAdMeta = factoryAdMeta.newPullParser();
							xmlPPAdMeta.setInput(new StringReader(adMetaNode));
							int eventTypeAdMeta = xmlPPAdMeta.getEventType();
							// The nested loop walks the whole inner document and keeps the last
							// question and answer it finds.
							while (eventTypeAdMeta != XmlPullParser.END_DOCUMENT) {
								if (xmlPPAdMeta.getName() != null) {
									if (xmlPPAdMeta.getName().equalsIgnoreCase(
											"ADMETA_WNE_QUESTION")) {
										xmlPPAdMeta.next();
										DefaultManager.question = xmlPPAdMeta.getText().trim();
										xmlPPAdMeta.next();
									}
									if (xmlPPAdMeta.getName().equalsIgnoreCase(
											"ADMETA_WNE_ANSWER")) {
										xmlPPAdMeta.next();
										DefaultManager.answer = xmlPPAdMeta.getText().trim();
										xmlPPAdMeta.next();
									}
								}
								eventTypeAdMeta = xmlPPAdMeta.next();
							}
						}
						xmlPullParser.next();
					}
					// Runs whether or not NonLinearAds was seen, so these four types are also
					// recorded from non-linear parts. The START_TAG check stops it from reading
					// attributes on an end tag left behind by the blocks above.
					if (xmlPullParser.getName().equalsIgnoreCase(
							"Tracking") && xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
						String trackingType = xmlPullParser.getAttributeValue(0);
						if (trackingType.equals("BaseClose")) {
							xmlPullParser.next();
							DefaultManager.baseClose = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.BaseCloseId, DefaultManager.baseClose);
							xmlPullParser.next();
						}
						if (trackingType.equals("BaseView")) {
							xmlPullParser.next();
							DefaultManager.baseView = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.BaseViewId, DefaultManager.baseView);
							xmlPullParser.next();
						}
						if (trackingType.equals("AnswersAttempt")) {
							xmlPullParser.next();
							DefaultManager.answersAttempt = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.answersAttemptId, DefaultManager.answersAttempt);
							xmlPullParser.next();
						}
						if (trackingType.equals("CorrectAnswers")) {
							xmlPullParser.next();
							DefaultManager.correctAnswers = xmlPullParser.getText().trim();
							DAO.addingEventTrackersToDB(DefaultManager.AdId, DefaultManager.correctAnswersId, DefaultManager.correctAnswers);
							xmlPullParser.next();
						}
					}

				}
				eventType = xmlPullParser.next();
			}
			// Cleared so that the next call begins in linear mode even if its response has no
			// NonLinearAds tag.
			DefaultManager.trackingNonLinear = false;
			// An AdId of 0 means no usable Ad start tag was parsed. Nothing is saved, and
			// VASTEntryCounter is decremented but not written to preferences on this path.
			if(DefaultManager.AdId == 0)
				DefaultManager.VASTEntryCounter--;
			else{
				if(DefaultManager.AdId != 0)
					isNewAd = DAO.isNewEntry(DefaultManager.AdId);
				DefaultManager.ParserJob = false;
				// Both texts are required. Without them ParserJob stays false, so the finally
				// block marks the ad unavailable and clears its trackers.
				if(DefaultManager.question != null && DefaultManager.question.length() > 0 &&
						DefaultManager.answer != null && DefaultManager.answer.length() > 0){
					// isNewEntry decides between inserting and updating. ParserJob takes the
					// boolean result, which gates the downloads in the finally block.
					if(isNewAd){
						DefaultManager.ParserJob = DAO.parserToDB(DefaultManager.AdId, 
								mediaFileUrltemp, DefaultManager.ClickUrl, 
								DefaultManager.AdCap, 
								DefaultManager.companionAdUrl, 
								DefaultManager.companionClickThrough, 
								DefaultManager.question, DefaultManager.answer);
					}else if (!isNewAd){
						DefaultManager.ParserJob = DAO.updateParser(DefaultManager.AdId, 
								mediaFileUrltemp, DefaultManager.ClickUrl, DefaultManager.AdCap, 
								DefaultManager.companionAdUrl, DefaultManager.companionClickThrough, 
								DefaultManager.question, DefaultManager.answer);
					}
					// Counts every response that reaches this save step, whatever its result. The
					// counter is stored as a string, and commit() writes it synchronously.
					DefaultManager.parserProcess++;
					SharedPreferences spf = cycleContext.getSharedPreferences(
							"ZWE", Context.MODE_PRIVATE);
					SharedPreferences.Editor spfe = spf.edit();
					spfe.putString("VASTEntryCounter", String.valueOf(DefaultManager.VASTEntryCounter));
					spfe.commit();
				}else{
					Log.i("ZWE_SDK","DefaultManager.question = " + DefaultManager.question);
					Log.i("ZWE_SDK","DefaultManager.answer = " + DefaultManager.answer);
				}
			}
		} catch (Exception e) {
			Log.i("ZWE_SDK","Exception in Vast Parser Class: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// The finally block runs after exceptions too. Downloads are tried only when the ad
			// record was saved.
			if(DefaultManager.ParserJob){
				/******
				 * isAdAvailable is used check the asset download status
				 ******/
				Log.i("ZWE_SDK","DefaultManager.AdId = " + DefaultManager.AdId);
				Log.i("ZWE_SDK","DefaultManager.companionAdUrl = " + DefaultManager.companionAdUrl);
				Log.i("ZWE_SDK","mediaFileUrl = " + mediaFileUrltemp);
				Log.i("ZWE_SDK","DefaultManager.isAdAvailable = " + DefaultManager.isAdAvailable);
				// With no companion URL the companion is not required, so availability starts out
				// true.
				if(DefaultManager.companionAdUrl == null || DefaultManager.companionAdUrl.length() == 0){
					DefaultManager.isAdAvailable = true;
				}
				Log.i("ZWE_SDK","DefaultManager.isAdAvailable = " + DefaultManager.isAdAvailable);
				// The companion download is tried only when a URL exists.
				// DefaultManager.DownloadedPath is read right after the download call and stored
				// against AdId.
				if(!DefaultManager.isAdAvailable && UtilsDownloader.downloadFile(cycleContext, DefaultManager.companionAdUrl)){
					DAO.companionURLPathToDB(DefaultManager.DownloadedPath, DefaultManager.AdId);
					DefaultManager.isAdAvailable = true;
				}else{
					if(!DefaultManager.isAdAvailable){
						Log.i("ZWE_SDK",DefaultManager.companionAdUrl + " not downloaded");
						DefaultManager.isAdAvailable = false;
					}
				}
				Log.i("ZWE_SDK","DefaultManager.isAdAvailable = " + DefaultManager.isAdAvailable);
				// An empty media URL makes the ad unavailable regardless of the companion.
				if(mediaFileUrltemp == null || mediaFileUrltemp.length() == 0){
					DefaultManager.isAdAvailable = false;
				}

				Log.i("ZWE_SDK","DefaultManager.isAdAvailable = " + DefaultManager.isAdAvailable);
				// Because of short-circuiting, the media download is skipped when availability is
				// already false, for example after a failed companion download. Success stores the
				// downloaded path; every other outcome leaves the ad unavailable.
				if(DefaultManager.isAdAvailable && UtilsDownloader.downloadFile(cycleContext, mediaFileUrltemp)){
					Log.i("ZWE_SDK",mediaFileUrltemp + " downloaded");
					DAO.downloaderToDB(DefaultManager.DownloadedPath, DefaultManager.AdId);
				}else{
					Log.i("ZWE_SDK",mediaFileUrltemp + " not downloaded");
					Log.i("ZWE_SDK","Ad not available");
					DefaultManager.isAdAvailable = false;
				}
				Log.i("ZWE_SDK","DefaultManager.isAdAvailable = " + DefaultManager.isAdAvailable);
			}else{
				// No saved record, so there is nothing to show.
				DefaultManager.isAdAvailable = false;
			}

			/*******
			 * If Font/replay/submit assets not downloaded isAdAvailable is set
			 * to false
			 *******/
			if(DefaultManager.replayIconPath == null || DefaultManager.replayIconPath.trim().length() == 0 ||
					DefaultManager.submitIconPath == null || DefaultManager.submitIconPath.trim().length() == 0 ||
					DefaultManager.fontFilePath == null || DefaultManager.fontFilePath.trim().length() == 0){
				// Reached when any of the three shared paths is null or blank. The check runs on
				// every call after the download outcome, so it can override a successful download.
				Log.i("ZWE_SDK","Assets not downloaded");
				Log.i("ZWE_SDK","DefaultManager.replayIconPath = " + DefaultManager.replayIconPath);
				Log.i("ZWE_SDK","DefaultManager.submitIconPath = " + DefaultManager.submitIconPath);
				Log.i("ZWE_SDK","DefaultManager.fontFilePath = " + DefaultManager.fontFilePath);
				DefaultManager.isAdAvailable = false;
			}

			/*******
			 * If the ad is not available delete the event
			 * trackers added to DB
			 *******/
			if(!DefaultManager.isAdAvailable && DefaultManager.AdId > 0){
				// Trackers were stored during parsing, before availability was known, so they are
				// deleted here. AdId is reset to 0 so callers see no ad; an AdId of 0 or below
				// skips the deletion.
				Log.i("ZWE_SDK","Ad not available - clearing inserted trackers");
				DAO.clearEventTrackers(new String[]{String.valueOf(DefaultManager.AdId)});
				DefaultManager.AdId = 0;
			}

			Log.i("ZWE_SDK","ParseResponse - DefaultManager.AdId = " + DefaultManager.AdId);
			Log.i("ZWE_SDK","ParseResponse - DefaultManager.question = " + DefaultManager.question);
			Log.i("ZWE_SDK","ParseResponse - DefaultManager.answer = " + DefaultManager.answer);
		}
	}
}
