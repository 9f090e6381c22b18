/*
 * Builds the list of signals that live data can use from the current project and then moves the
 * live-data state machine on. It first reads the vs3cmb.h header from ScriptCache into a map from
 * each signal name to a pair of its group (0 for Signal Objects, 1 for Application Signals) and
 * its numeric value. It then pull-parses the VSDB file, or the VS3 file if there is no VSDB file.
 * Signals in MsgSig elements that name a Signal Object become ConfigRecords, and DAQChannel2
 * elements later in the file fill in their equivalency fields and enabled flag. A missing file or
 * a read or parse error logs an error and returns without any state change; success installs a Run
 * state or a Listen state.
 */
package com.pelvono.wivi.statemachine;

import android.util.Xml;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.ScriptCache;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//
// We're parsing the current project script file to pick up symbol definitions and signal definitions.
//
class LiveDataParseTask implements Runnable {
    /**
     * Supplies the owning live-data object, used for its log tag and to switch states, and the
     * optional setSignals that pick the next state.
     */
    final LiveData$ParseSetupState state;

    LiveDataParseTask(LiveData$ParseSetupState state) {
        this.state = state;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Live Data ParseSetup");

        // A null header file stops the task before either file is read.
        File vs3cmbFile = ScriptCache.getInstance().getVs3cmbHeaderFile();
        if (vs3cmbFile == null) {
            LogDatabase.error(state.liveData.getLogTag(), "vs3cmb.h file not found -- live data is unavailable");
            return;
        }

        //  Parse the vs3cmb.h file for all the available signals. The basic format for signals is
        //  these lines:
        //
        //      #define <signal name> <value>
        //
        //  Signal groups start with a "// Signal Objects" or "// Application Signals" comment; any
        //  line that is not a #define ends the group.

        //  A signal name that is defined more than once is dropped entirely.
        Map<String, IntPair> vs3cmbSignals = new HashMap<>();
        // Remembers names already seen twice so later copies stay out. Example: FOO defined three
        // times is added on the first line, removed and recorded here on the second, and skipped
        // on the third.
        Set<String> vs3cmbDuplicates = new HashSet<>();
        // try-with-resources closes the reader on both normal exit and IOException.
        try (BufferedReader reader = new BufferedReader(new FileReader(vs3cmbFile))) {
            //  Look for Signal Object and Application Signal groups.
            boolean foundSignal = false;
            boolean foundApplicationSignal = false;
            String line = reader.readLine();
            while (line != null) {
                // Outside a group, a line is only checked for a group header, so the header line
                // itself is never read as a definition.
                if (!foundSignal && !foundApplicationSignal) {
                    if (line.startsWith("// Signal Objects")) {
                        foundSignal = true;
                    } else if (line.startsWith("// Application Signals")) {
                        foundApplicationSignal = true;
                    }
                } else {
                    if (line.startsWith("#define")) {
                        //  Strip off the word 'define'
                        line = line.substring(7).trim();
                        //  Definition name ends at first blank
                        int s = line.indexOf(' ');
                        // Example: "#define FOO 12" becomes "FOO 12" after the prefix is cut, so s
                        // is 3. A tab between name and value has no space, so the entry is skipped
                        // like one with no value.
                        if (s == -1) {
                            //  No value - skip this entry
                            line = reader.readLine();
                            continue;
                        }
                        // For "FOO 12" this gives the name "FOO" and the value text "12"; extra
                        // spaces before the value are trimmed.
                        String definitionName = line.substring(0, s);
                        String valueString = line.substring(s+1).trim();
                        // The duplicate checks come before the numeric parse, so a definition
                        // whose value is not a number does not count as seen.
                        if (vs3cmbDuplicates.contains(definitionName)) {
                            //  This is a duplicate entry -- skip this entry
                            line = reader.readLine();
                            continue;
                        }
                        // A second definition removes the first as well, so neither copy is used.
                        if (vs3cmbSignals.containsKey(definitionName)) {
                            //  We have a new duplicate.
                            //  Add to duplicate hash
                            vs3cmbDuplicates.add(definitionName);
                            //  Remove from map
                            vs3cmbSignals.remove(definitionName);
                            line = reader.readLine();
                            continue;
                        }
                        try {
                            // first holds the group and second holds the parsed value; the lookup
                            // at signal end depends on both.
                            IntPair p = new IntPair(null);
                            //  0 for Signal Objects, 1 for Application Signals
                            p.first = foundSignal ? 0 : 1;
                            // parseInt takes only plain decimal text with an optional sign, so a
                            // value such as 0x10 or one with a trailing suffix throws and is
                            // skipped.
                            p.second = Integer.parseInt(valueString);
                            vs3cmbSignals.put(definitionName, p);
                        } catch (NumberFormatException ignored) {
                            //  skip entries whose value is not a number.
                        }
                    } else {
                        // Any line that is not a #define, including a blank line, ends the current
                        // group.
                        foundSignal = false;
                        foundApplicationSignal = false;
                    }
                }
                // Each path through the loop must read the next line; the continue branches read
                // it themselves before jumping back.
                line = reader.readLine();
            }

        }
        catch (IOException err) {
            // Null marks the failure; any entries read before the error are discarded.
            vs3cmbSignals = null;
        }

        if (vs3cmbSignals == null) {
            LogDatabase.error(state.liveData.getLogTag(), "Error processing vs3cmb.h file - live data is unavailable");
            return;
        }

        //  Look for the VSDB file, falling back to the VS3 file. The root element is named after
        //  the file type.
        String rootTagName = "VSDB";
        // The VSDB file is preferred; the VS3 file is used only when there is no VSDB file.
        File scriptFile = ScriptCache.getInstance().getVsdbFile();
        if (scriptFile == null) {
            scriptFile = ScriptCache.getInstance().getVs3File();
            if (scriptFile == null) {
                LogDatabase.error(state.liveData.getLogTag(), "Neither a VS3 or VSDB file were found - live data is unavailable");
                return;
            }
            // The root tag name is checked by require below, so a file whose root does not match
            // fails the parse.
            rootTagName = "VSpy3";
        }

        //  Signals found inside MsgSig elements become available signals, as long as their symbol is
        //  a Signal Object in vs3cmb.h. The DAQChannel2 elements then mark the matching signals as
        //  enabled. Records are grouped by message description so the DAQChannel2 entries can find them.
        List<ConfigRecord> availableSignals = new ArrayList<>();
        // Keyed by message description; DAQChannel2 handling looks records up by the equivalency
        // message text.
        Map<String, ArrayList<ConfigRecord>> configsByKey = new HashMap<>();

        XmlPullParser parser = Xml.newPullParser();
        try (InputStream input = new BufferedInputStream(new FileInputStream(scriptFile))) {
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(input, null);
            parser.nextTag();
            // Throws XmlPullParserException when the first tag is not the expected root, which the
            // catch below turns into an error.
            parser.require(XmlPullParser.START_TAG, null, rootTagName);

            // Each nested flag is set only when its parent flag is already set, so for example a
            // Signal outside MsgSignals is ignored. DAQChannel2 is recognised at any depth.
            boolean isInMsgSigs = false;
            boolean isInMsgSig = false;
            boolean isInMsgSignals = false;
            boolean isInSignal = false;
            boolean isInDaqChannel = false;
            boolean isInEquivalency = false;

            // Text values gathered from leaf elements; they are cleared when a Signal, MsgSig or
            // DAQChannel2 element ends, and DAQChannel2 values share the message and signal
            // variables with MsgSig.
            String equivalencyMessage = null;
            String messageDescription = null;
            String signalDescription = null;
            String signalKey = null;
            String messageKey = null;
            String equivalencySignalKey = null;
            String equivalencyNetwork = null;
            String networkKey = null;
            String enabled = null;

            boolean rootEndTagFound = false;

            // The loop ends only at the end tag of the root element.
            while (!rootEndTagFound) {
                // move to next tag
                int eventType = parser.next();
                // Skips text and other events between elements so that only start and end tags are
                // handled.
                while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_TAG) {
                    eventType = parser.next();
                }
                String tagName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    //  Start tag -- configuration element
                    switch (tagName) {
                        case "MsgSigs":
                            isInMsgSigs = true;
                            break;
                        case "MsgSig":
                            isInMsgSig = isInMsgSigs;
                            break;
                        case "MsgSignals":
                            isInMsgSignals = isInMsgSig;
                            break;
                        case "Signal":
                            isInSignal = isInMsgSignals;
                            break;
                        case "DAQChannel2":
                            isInDaqChannel = true;
                            break;
                        case "Equivalency":
                            isInEquivalency = isInDaqChannel;
                            break;
                        case "HighResolutionLiveDataRate":
                        case "Key":
                        case "Message":
                        case "Description":
                        case "NetworkKey":
                        case "SignalKey":
                        case "SignalDescription":
                        case "ECUItemOrMsgKey":
                        case "ECUorMessageDescription":
                        case "Network":
                            // Leaf elements whose text is captured; which variable gets it depends
                            // on the current nesting flags.
                            String text;
                            // An empty element such as <Key/> gives END_TAG here and leaves its
                            // variable unchanged. The end tag consumed here never reaches the
                            // end-tag switch, which has no case for these leaf names anyway.
                            eventType = parser.next();
                            if (eventType != XmlPullParser.TEXT) {
                                break;
                            }
                            text = parser.getText();
                            // Message-level fields come from MsgSig children that are outside any
                            // Signal element.
                            if (isInMsgSig && !isInSignal) {
                                switch (tagName) {
                                    case "Description":
                                        messageDescription = text;
                                        break;
                                    case "Key":
                                        messageKey = text;
                                        break;
                                    case "NetworkKey":
                                        networkKey = text;
                                        break;
                                }
                            } else if (isInSignal) {
                                switch (tagName) {
                                    case "Description":
                                        if (isInMsgSig) {
                                            signalDescription = text;
                                        }
                                        break;
                                    case "Key":
                                        if (isInMsgSig) {
                                            signalKey = text;
                                        }
                                        break;
                                }
                            } else if (isInEquivalency) {
                                // Equivalency sits inside DAQChannel2 and is checked first, so its
                                // SignalKey goes to equivalencySignalKey while a SignalKey
                                // directly in the channel goes to signalKey.
                                switch (tagName) {
                                    // Only these three fields are taken from inside an Equivalency
                                    // element.
                                    case "Message":
                                        equivalencyMessage = text;
                                        break;
                                    case "Network":
                                        equivalencyNetwork = text;
                                        break;
                                    case "SignalKey":
                                        equivalencySignalKey = text;
                                        break;
                                }
                            } else if (isInDaqChannel) {
                                // Channel values reuse the message and signal variables that
                                // MsgSig elements also fill in.
                                switch (tagName) {
                                    case "ECUItemOrMsgKey":
                                        messageKey = text;
                                        break;
                                    case "SignalKey":
                                        signalKey = text;
                                        break;
                                    case "SignalDescription":
                                        signalDescription = text;
                                        break;
                                    case "ECUorMessageDescription":
                                        messageDescription = text;
                                        break;
                                    case "HighResolutionLiveDataRate":
                                        // Raw text kept until the channel ends, where it becomes
                                        // the enabled flag.
                                        enabled = text;
                                        break;
                                }
                            }
                            break;
                    }
                } else if (tagName.equals(rootTagName)) {
                    //  End of the document root
                    rootEndTagFound = true;
                } else {
                    //  End tag -- return of a configuration element
                    switch (tagName) {
                        // Clears the message fields so the next MsgSig does not inherit them.
                        case "MsgSig":
                            messageDescription = null;
                            networkKey = null;
                            messageKey = null;
                            isInMsgSig = false;
                            break;
                        case "MsgSigs":
                            isInMsgSigs = false;
                            break;
                        case "MsgSignals":
                            isInMsgSignals = false;
                            break;
                        case "Equivalency":
                            isInEquivalency = false;
                            break;
                        case "Signal":
                            // All five values must be present; otherwise the signal is dropped but
                            // its fields are still cleared below.
                            if (isInMsgSig && messageKey != null && messageDescription != null && networkKey != null
                                    && signalDescription != null && signalKey != null) {
                                // Example: message "Engine" and signal "Coolant Temp" give the
                                // header name "EngineCoolant_Temp". Only spaces are replaced, and
                                // nothing separates the two parts.
                                IntPair pSignal = vs3cmbSignals.get(messageDescription + signalDescription.replace(' ', '_'));
                                //  Only Signal Objects are available signals.
                                if (pSignal != null && pSignal.first == 0) {
                                    ConfigRecord configRecord = new ConfigRecord();
                                    configRecord.signalDescription = signalDescription;
                                    configRecord.signalKey = signalKey;
                                    configRecord.networkKey = networkKey;
                                    configRecord.messageDescription = messageDescription;
                                    configRecord.messageKey = messageKey;
                                    configRecord.symbol = pSignal.second;

                                    availableSignals.add(configRecord);
                                    // Creates the list for a message description the first time
                                    // one of its signals is kept.
                                    if (!configsByKey.containsKey(messageDescription)) {
                                        configsByKey.put(messageDescription, new ArrayList<ConfigRecord>());
                                    }
                                    configsByKey.get(messageDescription).add(configRecord);
                                }
                            }
                            // Signal fields are cleared whether or not a record was made, so the
                            // next Signal starts empty.
                            isInSignal = false;
                            signalDescription = null;
                            signalKey = null;
                            break;
                        case "DAQChannel2":
                            //  Process all the signals in this DAQChannel to set the enable status.
                            if (messageKey != null && messageDescription != null && signalDescription != null && signalKey != null
                                    && equivalencyMessage != null && (equivalencyNetwork != null && equivalencySignalKey != null)) {
                                // A channel can only find records from MsgSig elements that appear
                                // earlier in the file, since records are added as their Signal
                                // elements end.
                                ArrayList<ConfigRecord> configs = configsByKey.get(equivalencyMessage);
                                if (configs != null) {
                                    for (ConfigRecord config : configs) {
                                        // A record matches when its network key equals the
                                        // equivalency network and its signal key equals the
                                        // channel's own signal key; every matching record is
                                        // updated.
                                        if (!config.networkKey.equals(equivalencyNetwork) || !config.signalKey.equals(signalKey)) {
                                            //  Not the signal of this channel
                                            continue;
                                        }
                                        config.equivalencySignalKey = equivalencySignalKey;
                                        config.equivalencyMessage = equivalencyMessage;
                                        config.equivalencyNetwork = equivalencyNetwork;
                                        // The rate text is compared without trimming: "0" gives
                                        // false, "10" gives true, and a missing rate gives false.
                                        config.enabled = enabled != null && !enabled.equals("0");
                                    }
                                }
                            }
                            // Clears all channel values, including the message fields shared with
                            // MsgSig, so the next channel starts empty.
                            equivalencyMessage = null;
                            signalKey = null;
                            messageDescription = null;
                            signalDescription = null;
                            networkKey = null;
                            equivalencySignalKey = null;
                            enabled = null;
                            equivalencyNetwork = null;
                            messageKey = null;
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (IOException | XmlPullParserException ignored) {
            // Any read or parse error discards all records, including those already built.
            availableSignals = null;
        }

        if (availableSignals == null) {
            LogDatabase.error(state.liveData.getLogTag(), "Error processing script file - live data is unavailable");
            return;
        }
        // The count includes every kept Signal Object, whether or not a channel enabled it.
        LogDatabase.debug(state.liveData.getLogTag(), String.format("Parsed %d available signals for live data", availableSignals.size()), false);
        //  Transition to either the Run state (if we have signals to log) or the Listen state.
        if (state.setSignals != null) {
            // Any non-null setSignals, even an empty one, selects the Run state with the full list
            // of available signals.
            state.liveData.setState(new LiveData$RunState(state.liveData, availableSignals, state.setSignals));
        } else {
            //  Just listen for available signal updates.
            state.liveData.setState(new LiveData$ListenState(state.liveData, availableSignals));
        }
    }
}
