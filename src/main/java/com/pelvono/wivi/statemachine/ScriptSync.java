/*
 * Keeps the server supplied with the scripts this device's data events refer to. On start it
 * deletes cached previous scripts whose md5 no pending data event carries, calls
 * savePreviousScript, and, if the device header has a positive timestamp, sets the SCRIPT_SYNCING
 * flag and sends a sync check with the current script md5. ListenState then handles the
 * follow-ups. An ack without the script, or a TimedPayload, schedules uploads. A failed script
 * upload is retried while the flag is still set, and LiveDataStopRequest clears the flag. Every
 * upload goes through scheduleUpload, which refuses a path that already has a scheduled event.
 */
package com.pelvono.wivi.statemachine;

import android.database.Cursor;

import com.google.protobuf.ByteString;
import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.ScriptCache;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.fileevent.FileEventFieldUpdatedEvent;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * State machine that reports this device's script to the server and uploads the active and
 * previous scripts when the server lacks them. isBlocked returns true for it.
 */
public class ScriptSync extends StateMachine {
	/**
	 * Listens to coreMiniManager and fileEventManager only between onEnter and onExit, so payload,
	 * stop and field-update events are handled only while this is the current state.
	 */
	private class ListenState extends State implements EventListener {
		ListenState() {
		}

		/**
		 * Builds a SCRIPT upload event that is neither zipped nor deleted afterwards, with size
		 * and md5 read from the file at call time. Returns true only once it is queued. Callers
		 * use the result only for logging or ignore it.
		 */
		private boolean scheduleUpload( File file ) {
			FileEvent event = new FileEvent();
			event.timestamp = System.currentTimeMillis();
			event.type      = Client.UploadStart.Type.SCRIPT;
			event.needToZip = false;
			event.deleteWhenDone = false;
			event.path      = file.getPath();
			event.size      = file.length();
			event.md5       = WiViUtils.md5OfFile( file );

			// Per its log, a false result means an upload for this path is already scheduled, so
			// repeated calls for one file do not queue a second event.
			if( !FileEventDatabase.getInstance().isNewPath( event ) ) {
				LogDatabase.debug( "ScriptSync", "Failed to schedule new script sync event, one has already been scheduled", false );
				return false;
			}

			if( !FileEventDatabase.getInstance().addEvent( event ) ) {
				LogDatabase.error( "ScriptSync", "Failed to schedule script upload" );
				return false;
			}

			LogDatabase.output( "ScriptSync", "Script upload scheduled", false );
			return true;
		}

		@Override
		public void handleMessage( Server.ServerMessage obj ) {
			// Reply to the check sent in onStart: if the server has the script, nothing needs
			// uploading and the flag is cleared; otherwise every local script is offered. The md5
			// passed on is only logged by syncScript.
			if( obj.hasScriptSyncCheckAck() ) {
				if( obj.getScriptSyncCheckAck().getHasScript() ) {
					LogDatabase.debug( "ScriptSync", "Server has script, setting script sync flag to false", false );

					AppPreferences.getInstance().setBooleanPref(PreferenceKey.SCRIPT_SYNCING, false );
				}
				else {
					syncScript(scriptStore.getScriptMd5());
				}
			}
		}

		@Override
		public void onEvent( EventSource source, Event event ) {
			if( event instanceof TimedPayload ) {
				TimedPayload timed = (TimedPayload)event;
				File syncFile = null;

				// A positive timestamp is logged as the card time and stored under
				// COREMINI_CREATE_TIME. A zero or negative one falls back to syncScript, with the
				// payload used only for its log.
				if( timed.timestamp > 0 ) {
					AppPreferences.getInstance().setBooleanPref(PreferenceKey.SCRIPT_SYNCING, true );
					// Read only for the log line below.
					long wnCardCreateTime = AppPreferences.getInstance().getLongPref(PreferenceKey.COREMINI_CREATE_TIME, -1L );
					long vs3CreateTime = scriptStore.getCreateTime();
					LogDatabase.debug("ScriptSync", "Syncing script: " + "wn=" + wnCardCreateTime + ", card=" + timed.timestamp + ", vs3=" + vs3CreateTime + "; script syncing flag is true", false );

					// When the cached vs3 script was created at the same time the device reports,
					// the existing zip is uploaded as is; otherwise the cache is deleted and a cmb
					// zip is built. If that build fails, the method returns before any data event
					// or preference is touched, leaving the flag true.
					if( vs3CreateTime == timed.timestamp ) {
						LogDatabase.output( "ScriptSync", "Syncing script", false );

						syncFile = ScriptCache.vs3ZipFile;
					}
					else {
						syncFile = createSyncPackage();

						if( syncFile == null )
							return;
					}

					// Data events in the range from timed.timestamp to Long.MAX_VALUE get the
					// current md5, an empty collection name and the new creation time. For
					// example, a payload at 5000 restamps events from 5000 on and leaves earlier
					// ones on their old script.
					int updateCount = dataEventStore.updateRangeBlob( timed.timestamp, Long.MAX_VALUE, "script_md5", scriptStore.getScriptMd5() );

					if( updateCount > 0 )
						LogDatabase.debug( "ScriptSync", "Updated " + updateCount + " events with new script md5", false );

					updateCount = dataEventStore.updateRangeString( timed.timestamp, Long.MAX_VALUE, "collection", "" );

					if( updateCount > 0 )
						LogDatabase.debug( "ScriptSync", "Cleared the collection names of " + updateCount + " events", false );

					updateCount = dataEventStore.updateRangeLong( timed.timestamp, Long.MAX_VALUE, "coremini_create_time", timed.timestamp );

					if( updateCount > 0 )
						LogDatabase.debug( "ScriptSync", "Updated " + updateCount + " events with new coremini create time", false );

					// The version is written only when known, so a zero never overwrites stored
					// values.
					if( CoreMiniManager.INSTANCE.getVersion() > 0 ) {
						updateCount = dataEventStore.updateRangeLong( timed.timestamp, Long.MAX_VALUE, "coremini_version", CoreMiniManager.INSTANCE.getVersion() );

						if( updateCount > 0 )
							LogDatabase.debug( "ScriptSync", "Updated " + updateCount + " events with new coremini version", false );
					}

					AppPreferences.getInstance().setStringPref(PreferenceKey.COREMINI_CREATE_TIME, String.valueOf( timed.timestamp ) );

					// The result is ignored; an upload already scheduled for this path simply
					// stays as it is.
					scheduleUpload( syncFile );
				}
				else {
					syncScript(timed.payload);
				}
			}
			else if( event instanceof LiveDataStopRequest ) {
				LogDatabase.debug( "ScriptSync", "Server received script, setting script sync flag to false", false );

				AppPreferences.getInstance().setBooleanPref(PreferenceKey.SCRIPT_SYNCING, false );
			}
			else if( event instanceof FileEventFieldUpdatedEvent ) {
				FileEventFieldUpdatedEvent update = (FileEventFieldUpdatedEvent)event;

				// status 3 marks a failed upload; retry the script upload with another package
				if( update.column.equalsIgnoreCase( "status" ) && update.value == 3L ) {
					// Retries only a failed SCRIPT upload, and only while the flag is set, so once
					// an ack or LiveDataStopRequest has cleared it, later failures are left alone.
					// A non-empty vs3 zip is preferred over building a cmb zip.
					FileEvent fileEvent = FileEventDatabase.getInstance().getEventFromReadableDb( update.timestamp );

					if( fileEvent.type == Client.UploadStart.Type.SCRIPT && AppPreferences.getInstance().getBooleanPref(PreferenceKey.SCRIPT_SYNCING, false ) ) {
						File syncFile = null;

						if( ScriptCache.vs3ZipFile.exists() && ScriptCache.vs3ZipFile.length() > 0 ) {
							LogDatabase.debug( "ScriptSync", "Script failed to sync, trying to sync with vs3zip", false );
							LogDatabase.output( "ScriptSync", "Syncing script", false );
							syncFile = ScriptCache.vs3ZipFile;
						}
						else {
							LogDatabase.debug( "ScriptSync", "Script failed to sync, trying to sync with cmbzip", false );
							syncFile = createSyncPackage();

							if( syncFile == null )
								return;
						}

						scheduleUpload( syncFile );
					}
				}
			}
		}

		/**
		 * Deletes the script cache before building the cmb zip. On IOException it logs and returns
		 * null, which both callers treat as a reason to stop without scheduling.
		 */
		private File createSyncPackage() {
			try {
				LogDatabase.output( "ScriptSync", "Syncing binary script", false );
				scriptStore.deleteScript();
				return scriptStore.buildCmbZip();
			}
			catch( IOException e ) {
				LogDatabase.error( "ScriptSync", "Failed to create binary sync package: " + e.getMessage() );
			}

			return null;
		}

		/**
		 * Sets the flag, then offers the active script and each file in the previous scripts
		 * folder. Each is deduplicated by scheduleUpload, so calling this again does not
		 * double-queue anything.
		 */
		private void syncScript(byte[] currentMD5) {
			AppPreferences.getInstance().setBooleanPref(PreferenceKey.SCRIPT_SYNCING, true );
			LogDatabase.debug("ScriptSync", "Syncing script; current md5=" + Arrays.toString(currentMD5) + "; script syncing flag is true", false );

			if( scheduleUpload( scriptStore.getActiveScriptFile() ) )
				LogDatabase.output( "ScriptSync", "Syncing script; script is from a different server.", false );

			for( File file : ScriptCache.previousScriptsDir.listFiles() ) {
				if( scheduleUpload( file ) ) {
					LogDatabase.output( "ScriptSync", "Syncing previous script; script is from a different server.", false );
				}
			}
		}

		@Override
		public void onEnter() {
			coreMiniManager.registerListener( this );
			fileEventManager.addListener( this );
		}

		@Override
		public void onExit() {
			coreMiniManager.removeListener(this);
			fileEventManager.removeListener( this );
		}
	}

	/**
	 * Singletons captured when the machine is built and shared with ListenState.
	 */
	CoreMiniManager coreMiniManager = CoreMiniManager.INSTANCE;
	ScriptCache scriptStore = ScriptCache.getInstance();
	FileEventDatabase fileEventManager = FileEventDatabase.getInstance();
	DataEventDatabase dataEventStore = DataEventDatabase.getInstance();

	@Override
	public boolean isBlocked() {
		return true;
	}

	@Override
	public void onStart() {
		// The state is set before the check message goes out below, so its ack handler is in place
		// when the reply arrives.
		setState( new ListenState() );

		// Used as a set; the value 1 is never read. Keys are Arrays.toString of the md5 bytes
		// because byte arrays compare by identity, not content.
		Map<String, Integer> eventMd5s = new HashMap<String, Integer>();
		Cursor c = dataEventStore.queryPending();

		while( c.moveToNext() ) {
			eventMd5s.put( Arrays.toString( DataEventDatabase.readEvent(c).scriptMd5 ), 1 );
		}

		// Created if absent before its files are listed.
		if( !ScriptCache.previousScriptsDir.exists() ) {
			ScriptCache.previousScriptsDir.mkdir();
		}

		// drop previous scripts that no data event refers to anymore
		for( File file : ScriptCache.previousScriptsDir.listFiles() ) {
			if( eventMd5s.get( Arrays.toString(WiViUtils.md5OfFile(file)) ) == null ) {
				file.delete();
			}
		}

		// Runs after the pruning loop, so whatever it saves is not removed in this pass.
		ScriptCache.savePreviousScript();

		// Without a header or with a zero timestamp, no check is sent, no ack is expected and the
		// flag is left unchanged.
		if( coreMiniManager.getHeader() != null && coreMiniManager.getHeader().timestamp > 0 ) {
			AppPreferences.getInstance().setBooleanPref(PreferenceKey.SCRIPT_SYNCING, true );
			byte[] md5 = scriptStore.getScriptMd5();
			LogDatabase.output( "ScriptSync", "Sending script sync check " + Arrays.toString( md5 ) + "; Setting script sync flag to true", false );
			Client.ScriptSyncCheck.Builder builder = Client.ScriptSyncCheck.newBuilder();
			builder.setScriptMd5( ByteString.copyFrom( md5 ) );
			ConnectionManager.getInstance().sendMessage( builder.build() );
		}
		else {
			LogDatabase.debug( "ScriptSync", "Server script sync check unavailable, " + (coreMiniManager.getHeader() == null ? "coremini header is null" : "coremini create time is 0" ), false );
		}
	}
}
