/*
 * Runs a small mail client on a MIDP Canvas: a nine-icon main menu, inbox and outbox lists, a
 * paged message viewer, an account list and a paged text editor, with screenState choosing which
 * one keys and commands act on. Data lives in RMS record stores named by prefix: "_a" accounts,
 * "_b" contacts, "_o" saved outgoing mail, "_set" settings, "_cvim" an install id, and received
 * messages in stores whose names do not begin with "_". Sends and fetches go through the static
 * fields of MailSender and its launch(), and paint() polls MailSender.state on each repaint to
 * show status boxes and to chain the next account or outbox message. The run() thread repaints
 * about every 80 ms and flips blinkPhase, which drives the blinking tabs and caret. Most helpers
 * share scratch fields such as loopIndex, rowIndex, tokenChar and lineText and the static
 * mailBuffer, so none of these keep a value across calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import gardeno.Main;

/**
 * Acts as the CommandListener for itself and for each Form, List and TextBox it builds, and as the
 * Runnable of its own repaint loop, so all screen state lives in the fields of this one object.
 */
public final class MailCanvas
        extends Canvas
        implements CommandListener, Runnable {

    /**
     * Read only by loadSettings here: when true, maxMailSize is forced to 700 after the stored
     * value has been read.
     */
    public boolean trialMode = false;
    /**
     * Settings are loaded before any drawing so maxMailSize, fromAddress, signature and fontSize
     * hold stored values by the first paint; the images are loaded next and the repaint thread is
     * started last, once the images exist.
     */
    public MailCanvas() {
        // One icon per main-menu entry; keyPressed wraps menuSelection over 0..8 and commandAction
        // treats entry 8 as quit, so the menu code assumes exactly nine.
        menuIcons = new Image[9];
        loadSettings();
        // All required images share one try block: if one resource fails to load, it and every
        // image listed after it stay null and the stack trace is printed.
        try {
            this.titleBanner = Image.createImage("/title.png");
            this.accountTabOff = Image.createImage("/accmenu1.png");
            this.accountTabOn = Image.createImage("/accmenu2.png");
            this.outboxTabOff = Image.createImage("/outbox1.png");
            this.outboxTabOn = Image.createImage("/outbox2.png");
            this.mailTabOff = Image.createImage("/mesmenu1.png");
            this.mailTabOn = Image.createImage("/mesmenu2.png");
            this.inboxTabOff = Image.createImage("/inbox1.png");
            this.inboxTabOn = Image.createImage("/inbox2.png");
            this.menuIcons[0] = Image.createImage("/inbox.png");
            this.menuIcons[1] = Image.createImage("/outbox.png");
            this.menuIcons[2] = Image.createImage("/receive.png");
            this.menuIcons[3] = Image.createImage("/send.png");
            this.menuIcons[4] = Image.createImage("/make.png");
            this.menuIcons[5] = Image.createImage("/delete.png");
            this.menuIcons[6] = Image.createImage("/setting.png");
            this.menuIcons[7] = Image.createImage("/acc.png");
            this.menuIcons[8] = Image.createImage("/exit.png");
            this.lockIcon = Image.createImage("/lock.png");
            this.unlockIcon = Image.createImage("/unlock.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The logo load is separate and silent; a missing logo leaves logoImage null, and the
        // failing drawImage on the splash is swallowed by the catch in paint.
        try { this.logoImage = Image.createImage("/gardeno.png"); } catch (Exception e) {
        }
        // run() loops only while the current thread is uiThread, so assigning another value to
        // this field ends the loop.
        this.uiThread = new Thread(this);
        this.uiThread.start();
    }

    /**
     * Called once from run() when the splash times out: attaches this listener and the Select and
     * Back commands, and reloads the settings.
     */
    private void setupCommands() {
        setCommandListener(this);
        addCommand(this.commandSet.selectCommand);
        addCommand(this.commandSet.backCommand);
        loadSettings();
    }

    /**
     * Single dispatcher for commands from the canvas, the forms, the address-book List and the
     * TextBoxes, and for soft keys forwarded by handleSoftKey. Only some branches return; the rest
     * fall through, so later branches still test screenState and the tab cursors and can run in
     * the same call.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Every command first clears the worker status, which stops paint() from redrawing a
        // finished status box and from re-running state-driven steps.
        MailSender.state = 0;
        // Insert comes back from the TextBox opened by openTextEditor. The caret's offset within
        // the page is taken before the edited line replaces lineBuffer[lineIndex]; paint later
        // wraps the page again and calls restoreCaret with that offset plus the change in line
        // length.
        if (command == this.commandSet.insertCommand) {
            this.caretSnapshot = caretOffset();
            this.lineBuffer[this.lineIndex] = this.composeBox.getString();
            this.textLengthNow = this.lineBuffer[this.lineIndex].length();
            if (this.lineBuffer[this.lineIndex].length() > 0) {
                // Clamping keeps charAt in range; an empty line skips this block and lastChar
                // keeps its previous value.
                if (this.caretIndex > this.lineBuffer[this.lineIndex].length() - 1) {
                    this.caretIndex = (this.lineBuffer[this.lineIndex].length() - 1);
                }
                if (this.caretIndex < 0) {
                    this.caretIndex = 0;
                }
                // lastChar is what drawCaret repaints in normal colours at the old caret cell once
                // the caret moves.
                this.lastChar = ("" + this.lineBuffer[this.lineIndex].charAt(this.caretIndex));
            }
            Main.display.setCurrent(Main.mailScreen);
            // The edited lines are written back into mailBuffer before paint wraps the page again;
            // without this the relayout would redraw the old text.
            rebuildMailBuffer();
            this.needsLineRelayout = true;
            this.needsCaretRestore = true;
            return;
        }
        if (command == this.commandSet.addressBookCommand) {
            showAddressBook();
            return;
        }
        if (command == this.commandSet.viewCommand) {
            // An index of -1 means the list is empty or nothing is selected, and no action is
            // taken. The alert title is the contact name and its text the address read from the
            // "_b"+name store.
            if (this.addressBook.getSelectedIndex() == -1) {
                return;
            }
            Alert alert = new Alert(this.addressBook.getString(this.addressBook.getSelectedIndex()));
            alert.setString(readRecordText("_b" + this.addressBook.getString(this.addressBook.getSelectedIndex())).toString());
            Main.display.setCurrent(alert);
        }
        if (command == this.commandSet.addNameCommand) {
            showNewAddressForm();
            return;
        }
        // Deletes the selected contact's store and rebuilds the list. With nothing selected,
        // getString(-1) throws and the catch simply returns, leaving the list on screen.
        if (command == this.commandSet.deleteCommand) {
            try {
                RecordStore.deleteRecordStore("_b" + this.addressBook.getString(this.addressBook.getSelectedIndex()));
                showAddressBook();
                return;
            } catch (Exception e) {
                return;
            }
        }
        // Copies the entry into the prefill fields, which showNewAddressForm consumes. Saving
        // under the same name replaces the store, because saveRecord deletes it before writing.
        if (command == this.commandSet.editEntryCommand) {
            if (this.addressBook.getSelectedIndex() == -1) {
                return;
            }
            this.prefillName = this.addressBook.getString(this.addressBook.getSelectedIndex());
            this.prefillAddress = readRecordText("_b" + this.addressBook.getString(this.addressBook.getSelectedIndex())).toString();
            showNewAddressForm();
        }
        // Selects the first contact whose name starts with the typed text, ignoring case, and
        // remembers its index for the next showAddressBook; no match yields 0, which
        // showAddressBook treats as no preselection.
        if (command == this.commandSet.findCommand) {
            this.addressIndex = findAddressIndex(this.nameBox.getString());
            Main.display.setCurrent(this.addressBook);
        }
        if (command == this.commandSet.findNameCommand) {
            // A search TextBox limited to five characters; its Find command is handled in the
            // branch above.
            this.nameBox = new TextBox("Name", "", 5, TextField.ANY);
            this.nameBox.addCommand(this.commandSet.findCommand);
            this.nameBox.setCommandListener(this);
            Main.display.setCurrent(this.nameBox);
        }
        // Starts a message to the selected contact: the recipient is the stored address, the
        // editor lines are cleared, and the compose form opens with the recipient filled in.
        if (command == this.commandSet.sendMailCommand) {
            if (this.addressBook.getSelectedIndex() == -1) {
                return;
            }
            this.toAddress = (readRecordText("_b" + this.addressBook.getString(this.addressBook.getSelectedIndex())).toString());
            clearLineBuffer();

            showComposeForm();
        }
        // Close leaves the editor without saving. Clearing outboxRecord matters because a finished
        // send deletes the store named there. The editor's commands are swapped back to Select and
        // Back before the main menu is shown.
        if (command == this.commandSet.closeCommand) {
            this.outboxRecord = "";


            removeCommand(this.commandSet.saveOutboxCommand);
            removeCommand(this.commandSet.sendAltCommand);
            removeCommand(this.commandSet.saveExitCommand);
            removeCommand(this.commandSet.closeCommand);
            addCommand(this.commandSet.backCommand);
            addCommand(this.commandSet.selectCommand);
            Main.display.setCurrent(Main.mailScreen);
            this.screenState = 0;
            this.needsMenuRedraw = true;
            this.needsHeaderRedraw = true;
            return;
        }

        if (command == this.commandSet.editCommand) {
            // A blank recipient keeps the compose form open; otherwise the form's values are taken
            // and the paged editor opens.
            if (this.recipientField.getString().equals("")) {
                return;
            }

            this.toAddress = this.recipientField.getString();
            this.subject = this.subjectField.getString();
            openComposeScreen();
        }
        // Saves recipient, subject and the whole body as a new "_o" store named by
        // currentTimestamp, so it appears in the outbox with that time as its label, and stays in
        // the editor. Two saves within one second share a store name, and the later one replaces
        // the earlier.
        if (command == this.commandSet.saveOutboxCommand) {
            this.outboxRecord = "";
            // rebuildMailBuffer runs first so the page being edited is part of mailBuffer when it
            // is saved.
            rebuildMailBuffer();
            String[] fields = {this.toAddress, this.subject, mailBuffer.toString()};
            saveRecordArray("_o" + currentTimestamp(), fields);
            Main.display.setCurrent(Main.mailScreen);
            this.needsCaretSync = true;
            return;
        }

        // Same save as the branch above, followed by the same clean-up as Close.
        if (command == this.commandSet.saveExitCommand) {
            this.outboxRecord = "";
            rebuildMailBuffer();
            String[] fields = {this.toAddress, this.subject, mailBuffer.toString()};
            saveRecordArray("_o" + currentTimestamp(), fields);
            Main.display.setCurrent(Main.mailScreen);
            this.needsCaretSync = true;


            this.outboxRecord = "";


            removeCommand(this.commandSet.saveOutboxCommand);
            removeCommand(this.commandSet.sendAltCommand);
            removeCommand(this.commandSet.saveExitCommand);
            removeCommand(this.commandSet.closeCommand);
            addCommand(this.commandSet.backCommand);
            addCommand(this.commandSet.selectCommand);
            Main.display.setCurrent(Main.mailScreen);
            this.screenState = 0;
            this.needsMenuRedraw = true;
            this.needsHeaderRedraw = true;
            return;
        }

        // Sends from the editor; the main canvas stays current so paint can show the Sending and
        // result boxes.
        if (command == this.commandSet.sendAltCommand) {


            Main.display.setCurrent(Main.mailScreen);
            sendMail();
            return;
        }


        if (command == this.commandSet.sendCommand) {
            showComposeForm();
        }
        // ITEM-type commands are matched by screen rather than by identity: in state 3 they save
        // the account form, in state 6 the settings form, and both then return to the main menu.
        if (command.getCommandType() == Command.ITEM) {
            if (this.screenState == 3) {
                // saveNewAccount writes "_a"+name, so an account with the same name is replaced
                // and a renamed one is stored as a new account.
                saveNewAccount();
                Main.display.setCurrent(Main.mailScreen);
                this.screenState = 0;
                this.needsMenuRedraw = true;
                this.needsHeaderRedraw = true;
            }
            if (this.screenState == 6) {
                saveSettings();
                Main.display.setCurrent(Main.mailScreen);
                this.screenState = 0;
                this.needsMenuRedraw = true;
                this.needsHeaderRedraw = true;
            }
        }
        if (command == this.commandSet.saveCommand) {
            // An address is required; a blank name falls back to the address, so the list entry
            // shows the address itself.
            if (this.addressField.getString().equals("")) {
                return;
            }
            if (this.contactNameField.getString().equals("")) {
                this.contactNameField.setString(this.addressField.getString());
            }
            saveRecord("_b" + this.contactNameField.getString(), this.addressField.getString());
            Main.display.setCurrent(Main.mailScreen);
            this.screenState = 0;
            this.needsMenuRedraw = true;
            this.needsHeaderRedraw = true;
            return;
        }
        // Back is ignored in the editor (state 4), where Close takes its place. From the message
        // view (2) it returns to the inbox list and hides the reply tab bar; from the inbox list
        // (1) it goes to the menu; any state of 3 or more returns to the main menu canvas.
        if (command == this.commandSet.backCommand) {
            if (this.screenState == 4) {
                return;
            }
            // Leaving any screen resets the page, so reopening a message starts at its first page.
            this.pageNumber = 0;
            if (this.screenState == 2) {
                this.needsHeaderRedraw = true;
                this.screenState -= 1;
                this.needsListRepaint = true;
                this.replyPending = false;
                this.topOffset = 0;
                return;
            }
            // State 2 has already returned above, so this only turns the inbox list (1) into the
            // menu (0).
            if (this.screenState < 3 && this.screenState > 0) { this.screenState -= 1; }
            if (this.screenState == 1) {
                this.needsListRepaint = true;
            }
            if (this.screenState >= 3) {
                Main.display.setCurrent(Main.mailScreen);
                this.screenState = 0;
                this.needsMenuRedraw = true;
                this.needsHeaderRedraw = true;
            }
            this.needsMenuRedraw = true;
            return;
        }
        // Any other command while the editor is showing makes paint redraw the edit text.
        if (this.screenState == 4) { this.needsCaretSync = true; }

        // The rest handles commands of type SCREEN, choosing the action from screenState plus the
        // tab or list cursor of that screen.
        if (command.getCommandType() == Command.SCREEN) {
            // Outbox, third tab: deletes the selected draft's store, reloads the outbox with the
            // three list fields and redraws it.
            if ((this.screenState == 5) && (this.subMenuIndex == 2)) {
                deleteMessage(this.messageCursor);
                resetMessageArrays();
                this.needsSubRepaint = true;
                loadMessageHeaders(3, 2);
                drawChrome();
                this.screenState = 5;
                drawOutboxList();
                return;
            }
            // Outbox, first tab: loads the draft into the editor. Outbox records are read with
            // three fields, so messageSenders holds the recipient, messageSizes the subject and
            // messageFlags the body; outboxRecord is kept so the store is deleted after a
            // successful send.
            if ((this.screenState == 5) && (this.subMenuIndex == 0)) {
                clearLineBuffer();
                mailBuffer.delete(0, mailBuffer.length());
                this.toAddress = this.messageSenders[this.messageCursor];
                this.subject = this.messageSizes[this.messageCursor];
                mailBuffer.append(this.messageFlags[this.messageCursor]);
                relayoutLines();
                this.outboxRecord = this.messageIds[this.messageCursor];
                this.needsCaretSync = true;
                openComposeScreen();
                return;
            }
            if ((this.screenState == 0) && (this.menuSelection == 8)) {
                Main.quitApp();
            }
            // Account screen: accountCursor picks the tab, where 0 toggles the selected account on
            // or off, 1 adds, 2 edits and 3 deletes. loadAccounts returns the number of accounts,
            // and with none there is nothing to toggle, edit or delete.
            if (this.screenState == 3) {
                if (this.accountCursor == 0) {
                    if (loadAccounts() == 0) {
                        return;
                    }
                    // Toggles between "on" and "off"; any value other than "on" becomes "on".
                    if (this.accountEnabled[this.accountIndex].equals("on")) { this.accountEnabled[this.accountIndex] = "off"; } else {
                        this.accountEnabled[this.accountIndex] = "on";
                    }
                    // The toggled state is written back, then accounts are reloaded so the arrays
                    // match the stores.
                    saveAccount(this.accountIndex);
                    loadAccounts();
                    this.needsMenuRedraw = true;
                }
                if (this.accountCursor == 1) {
                    showAccountForm(0);
                }
                if (this.accountCursor == 2) {
                    if (loadAccounts() == 0) {
                        return;
                    }
                    showAccountForm(1);
                }
                if (this.accountCursor == 3) {
                    if (loadAccounts() == 0) {
                        return;
                    }
                    deleteAccount(this.accountIndex);
                    loadAccounts();
                    this.needsMenuRedraw = true;
                }
            }
            // Main menu, entry 1: shows the outbox, or a No mail box when there are no "_o"
            // stores.
            if ((this.screenState == 0) && (this.menuSelection == 1)) {
                loadMessageHeaders(3, 2);
                if (this.messageIds[0] == null) {
                    drawStatusBox("  No mail", "", 1);
                    return;
                }
                drawChrome();

                this.screenState = 5;
                drawOutboxList();
                return;
            }


            // Main menu, entry 2: receives mail. receiveDone is false while the run goes on,
            // nextAccountIndex and unreadTotal restart, and fetchNextAccount handles the first
            // enabled account; paint chains the next ones from worker states 6, 9 and 12.
            if ((this.screenState == 0) && (this.menuSelection == 2)) {
                this.receiveDone = false;
                if (loadAccounts() == 0) {
                    // The warning is drawn but fetchNextAccount still runs, and it reports state
                    // 50 when lastAccountIndex is -1.
                    drawStatusBox("No active accouts", "", 1);
                }
                this.nextAccountIndex = 0;
                this.unreadTotal = 0;
                fetchNextAccount();
            }

            // Main menu, entry 3: sends every outbox message one at a time; each finished send
            // (state 18) calls sendNextMessage again until outboxDone is set.
            if ((this.screenState == 0) && (this.menuSelection == 3)) {
                this.messageSent = false;
                this.outboxDone = false;
                sendNextMessage();
            }
            if ((this.screenState == 0) && (this.menuSelection == 5)) {
                showAddressBook();
            }
            if ((this.screenState == 0) && (this.menuSelection == 6)) {
                showSettingsForm();
            }


            // Reply tab of the message view: the recipient is the sender with one leading '<' and
            // one trailing '>' removed, so "<ann>" becomes "ann", and the subject gains a "Re:>"
            // prefix.
            if ((this.screenState == 2) && (this.replyChoice == 1) && (this.replyPending)) {
                this.topOffset = 0;
                this.toAddress = this.messageSenders[this.messageIndex];
                if (this.toAddress.charAt(0) == '<') {
                    this.toAddress = this.toAddress.substring(1);
                }
                if (this.toAddress.charAt(this.toAddress.length() - 1) == '>') {
                    this.toAddress = this.toAddress.substring(0, this.toAddress.length() - 1);
                }

                // A null topic is replaced first so the prefix is not joined to the word null.
                if (this.messageTopics[this.messageIndex] == null) {
                    this.messageTopics[this.messageIndex] = "";
                }
                this.subject = ("Re:>" + this.messageTopics[this.messageIndex]);
                clearLineBuffer();
                openComposeScreen();
            }

            // Forward tab: replyQuoting keeps the message as currently held in mailBuffer, header
            // lines included, when openComposeScreen runs; the compose form asks for the recipient
            // first.
            if ((this.screenState == 2) && (this.replyChoice == 2) && (this.replyPending)) {
                this.topOffset = 0;
                this.subject = ("Frw:>" + this.messageTopics[this.messageIndex]);
                clearLineBuffer();
                this.toAddress = "";
                this.replyQuoting = true;
                showComposeForm();
            }


            // Inbox, first tab: opens the message. The full five-field record is loaded, marked
            // read ("off") and saved, then mailBuffer gets From and Subject lines wrapped in ▲/▼
            // markers, which drawMailBody shows in blue, followed by a row of '=' and the body.
            if ((this.screenState == 1) && (this.inboxTabCursor == 0)) {
                loadMessageRecord(this.messageIndex);
                this.messageFlags[this.messageIndex] = "off";
                saveMessage(this.messageIndex);
                mailBuffer.delete(0, mailBuffer.length());
                mailBuffer.append("From:\r▲" + this.messageSenders[this.messageIndex] + "\r▼");
                mailBuffer.append("Subject:\r▲");
                mailBuffer.append(this.messageTopics[this.messageIndex]);
                mailBuffer.append("\r▼");
                // Number of '=' that fit the width less 5 px; the loop adds k - 1 of them.
                // Example: width 101 and a 6-px '=' give k = 16 and 15 characters.
                int k = (this.canvasWidth - 5) / this.currentFont.charWidth('=');
                for (this.loopIndex = 1; this.loopIndex < k; this.loopIndex += 1) {
                    mailBuffer.append("=");
                }
                mailBuffer.append(this.messageBodies[this.messageIndex]);
                this.needsTextRepaint = true;
                this.screenState = 2;
                this.replyPending = false;
                this.topOffset = 0;
                return;
            }

            // New message, reached from menu entry 4, the message view's first tab or the outbox's
            // second tab. screenState 7 is set here but showComposeForm replaces it with 12.
            if (((this.screenState == 0) && (this.menuSelection == 4)) || ((this.screenState == 2) && (this.replyChoice == 0) && (this.replyPending)) || ((this.screenState == 5) && (this.subMenuIndex == 1))) {
                this.subject = "";
                clearLineBuffer();
                mailBuffer.delete(0, mailBuffer.length());
                this.screenState = 7;
                showComposeForm();
            }
            // Inbox, second tab: deletes the selected message's store, reloads the inbox list and
            // moves the tab cursor back to the first tab.
            if ((this.screenState == 1) && (this.inboxTabCursor == 1)) {
                deleteMessage(this.messageIndex);
                resetMessageArrays();
                loadMessageHeaders(3, 1);
                this.needsListRepaint = true;
                this.inboxTabCursor = 0;
            }

            // Inbox, third tab: opens the new-address form with the sender prefilled; unlike the
            // star key in the message view, the angle brackets are kept.
            if ((this.screenState == 1) && (this.inboxTabCursor == 2)) {
                this.screenState = 10;
                this.prefillAddress = this.messageSenders[this.messageIndex];


                showNewAddressForm();
                return;
            }

            // Main menu, entry 0: shows the inbox, or a No mail box when no message stores exist.
            if ((this.screenState == 0) && (this.menuSelection == 0)) {
                loadMessageHeaders(3, 1);
                if (this.messageSenders[0] == null) {
                    drawStatusBox("  No mail", "", 1);
                    return;
                }
                this.screenState = 1;
                drawChrome();
                drawFolderList();
            }
            // Main menu, entry 7: loads and shows the accounts.
            if ((this.screenState == 0) && (this.menuSelection == 7)) {
                loadAccounts();
                this.screenState = 3;
                drawChrome();
                drawAccountList();
            }
        }
    }

    /**
     * The worker that carries out sends and fetches; what it works on is set in static fields of
     * MailSender just before each launch().
     */
    public MailSender mailWorker = new MailSender();

    public Thread uiThread;
    /**
     * Server, user and password of the account currently being fetched; fetchNextAccount sets them
     * and the status boxes show popServer.
     */
    public String popServer;
    public String popUser;
    public String popPassword;
    public String toAddress = "";
    public String subject = "";

    /**
     * Scratch text shared by parseMessages, parseAccount and sortNames; its value has no meaning
     * between calls.
     */
    public String tokenBuffer = "";

    /**
     * Generic vertical cursor: keyPressed loads it from the current screen's own index, moves it
     * with up and down, then copies it back.
     */
    public int menuCursor;
    /**
     * Horizontal counterpart of menuCursor, used for caretIndex in the editor.
     */
    public int cursorColumn;
    public int messageIndex;
    /**
     * Index of the last loaded message, -1 when the list is empty; the list cursors wrap over
     * 0..maxIndex.
     */
    public int maxIndex = 0;
    /**
     * Current page of the message view or editor; it indexes lineOffsets.
     */
    public int pageNumber = 0;
    /**
     * Vertical offset of the message text; 30 while the reply tab bar is shown so the text starts
     * below it.
     */
    public int topOffset = 0;

    /**
     * Messages whose size is at least this are not downloaded and are kept as header-only entries,
     * and inbox rows larger than it are drawn red. loadSettings overwrites the initial value in
     * the constructor.
     */
    public int maxMailSize = 10000;
    /**
     * 1, 2 or 3 for the small, medium or large proportional font in paint; saveSettings clamps to
     * this range.
     */
    public int fontSize = 1;
    public String signature = "";
    public String fromAddress = "info@mailhost.example";

    public List addressBook;
    /**
     * Reset by each parseAccount call and raised when that record is enabled, so it reflects only
     * the last record parsed.
     */
    public int activeCount = 0;
    /**
     * Body text stored for messages too large to download.
     */
    public String placeholderText = "Header only";
    public int accountIndex;

    /**
     * Index of the last loaded account; -1 when stores exist but none start with "_a", which
     * fetchNextAccount reports as state 50.
     */
    public int lastAccountIndex;
    public int subMenuIndex;
    /**
     * Header-only records for oversized messages, built by fetchNewMail in the same tag format
     * parseMessages reads and put in front of pendingContent in the state-9 branch of paint.
     */
    public String pendingList = "";
    /**
     * TOP|LEFT anchor for every drawString here; set at the start of each paint.
     */
    public int anchorFlags;
    /**
     * Each pair of arrays gives the pixel x range of the tabs in one tab-bar image: tab i spans
     * left[i] to right[i], and the highlight methods clip to that span. keyPressed wraps each tab
     * cursor by the length of the left-edge array, so accounts have four tabs and the other
     * screens three.
     */
    public int[] accountTabLeftEdges = {0, 32, 56, 80};

    public int[] accountTabRightEdges = {32, 56, 80, 101};

    public int[] mailTabLeftEdges = {0, 28, 50};

    public int[] mailTabRightEdges = {28, 50, 73};

    public int[] inboxTabLeftEdges = {0, 18, 40};

    public int[] inboxTabRightEdges = {18, 40, 56};

    public int[] outboxTabLeftEdges = {0, 29, 65};

    public int[] outboxTabRightEdges = {29, 65, 94};

    /**
     * New messages found in the current receive run, summed from rowIndex after each parse and
     * reported by state 32.
     */
    public int unreadTotal = 0;
    /**
     * Flipped by run() while the splash is gone; 0 shows the highlighted tab and the inverted
     * caret, 1 the plain tab bar and the normal caret.
     */
    public int blinkPhase = 0;
    public int accountCursor = 0;
    public int replyChoice;
    public int inboxTabCursor;
    public int messageCursor;
    /**
     * Set on the first paint when the canvas is 101 px wide; keyPressed then remaps that device's
     * key codes.
     */
    public boolean smallScreen = false;
    /**
     * True until a key press or the 1.4 s timeout in run(); while true paint draws only the
     * splash.
     */
    public boolean splashShowing = true;
    /**
     * Set when a send ends (states 18 and 23); the next key press is consumed to redraw the editor
     * and clears it.
     */
    public boolean sendDone = false;
    public boolean needsSubRepaint = false;
    public boolean replyPending = false;
    public boolean firstPaint = true;
    public boolean needsTextRepaint = false;
    public boolean needsListRepaint = false;
    public boolean needsMenuRedraw = false;
    public boolean needsHeaderRedraw = false;
    public int nextAccountIndex = 0;
    /**
     * False while a receive run moves through accounts; the state-9 branch fetches the next
     * account only while it is false.
     */
    public boolean receiveDone = true;
    /**
     * False while an outbox run is sending; the state-18 branch calls sendNextMessage only while
     * it is false.
     */
    public boolean outboxDone = true;
    /**
     * Text exchanged with the worker: fetchNewMail and the state-9 branch copy it into mailBuffer
     * and parse it, the state-2 error box shows it, sendMail clears it, and parseMessages sets it
     * to null.
     */
    public static String pendingContent = "";
    public MailCommands commandSet = new MailCommands();
    public boolean messageSent = false;
    public boolean replyQuoting = false;
    public Image outboxTabOff;
    public Image outboxTabOn;
    public Image inboxTabOff;
    public Image inboxTabOn;
    public Image mailTabOff;
    public Image mailTabOn;
    public Image titleBanner;
    public Image logoImage;
    public Image wideLogo;
    public Image accountTabOff;
    public Image accountTabOn;
    public Image[] menuIcons;
    public Image lockIcon;
    public Image unlockIcon;
    /**
     * Parallel arrays indexed by message; the first null marks the end of a list. Their meaning
     * depends on the source: inbox records hold sender, size, flag ("on" unread, "off" read),
     * topic and body, while outbox records read with three fields put the recipient in
     * messageSenders, the subject in messageSizes and the body in messageFlags. resetMessageArrays
     * replaces them.
     */
    public String[] messageSenders = new String[70];
    /**
     * Store names of the listed messages, or for a parsed server list the message ids, padded to
     * at least 15 characters.
     */
    public String[] messageIds = new String[70];
    public String[] messageBodies = new String[70];
    public String[] messageSizes = new String[70];
    public String[] messageTopics = new String[70];
    public String[] messageFlags = new String[70];

    /**
     * Start index in mailBuffer of each page; page 0 starts at 0, and 0 for a later page means no
     * such page is known. The wrapping methods fill entry pageNumber + 1 when text is left over.
     */
    public int[] lineOffsets = new int[50];

    /**
     * Parallel account arrays indexed like accountNames; loadAccounts and deleteAccount replace
     * them with ten-entry arrays.
     */
    public String[] accountEnabled = new String[15];

    public String[] accountServers = new String[15];

    public String[] accountUsers = new String[15];

    public String[] accountPasswords = new String[15];

    /**
     * Full store names including the "_a" prefix, which drawing and the edit form strip.
     */
    public String[] accountNames = new String[15];

    /**
     * Name of the outbox store being edited or sent; when a send finishes, paint deletes that
     * store and clears this.
     */
    public String outboxRecord = "";

    /**
     * Scratch fields shared by the parsing and wrapping methods; they hold nothing between calls.
     */
    public String tokenChar = "";
    public String lineText = "";
    /**
     * Graphics saved by paint and used by all drawing helpers, including those called from
     * commandAction.
     */
    public Graphics canvasGraphics;

    public int canvasWidth;

    public int canvasHeight;
    public int loopIndex;
    public int rowIndex;
    /**
     * Top y of the menu's selected-icon band.
     */
    public int menuTop = 18;

    /**
     * Current screen: 0 main menu, 1 inbox list, 2 message view, 3 accounts, 4 editor, 5 outbox
     * list, 6 settings form, 9 header preview, 10 address book or address form, 12 compose form; 7
     * is set briefly before showComposeForm.
     */
    public int screenState = 0;

    public int menuSelection = 0;
    /**
     * When it differs from menuSelection, paint redraws the menu icons, and drawMenuIcons brings
     * the two back in line.
     */
    public int lastMenuSelection = 1;


    public TextField accountNameField;

    public TextField serverField;

    public TextField userField;

    public TextField passwordField;

    public TextField maxSizeField;

    public TextField fromField;

    public TextField fontSizeField;

    public TextField addressField;

    public TextField contactNameField;

    /**
     * Running y of the line being drawn by the wrapping methods.
     */
    public int lineYOffset;
    public int lineHeight;
    /**
     * Text of the message being viewed or edited, with ▲ and ▼ marking the start and end of
     * highlighted text; shared by the viewer, the editor, the parser and sendMail.
     */
    public static StringBuffer mailBuffer = new StringBuffer();
    /**
     * To and Subject preview built by the # key in the editor and cleared when # is released.
     */
    public static StringBuffer composeBuffer = new StringBuffer();
    public Font currentFont;
    /**
     * Wrapped lines of the editor page, filled by relayoutLines; the first null ends the page.
     */
    public String[] lineBuffer = new String[30];
    /**
     * Caret column within lineBuffer[lineIndex] and that line's row on the page.
     */
    public int caretIndex = 0;
    public int lineIndex = 0;
    public int charWidth;
    public int lastCharWidth;
    /**
     * Offset of the editor text from the canvas origin, used for both text and caret drawing.
     */
    public int textPadX = 5;

    public int textPadY = 4;

    /**
     * Caret cell position relative to the text origin, set by updateCaretPosition.
     */
    public int caretX;

    public int caretY;

    /**
     * Previous caret cell, which drawCaret repaints in normal colours when the caret moves.
     */
    public int lastCaretX;

    public int lastCaretY;

    /**
     * Length of the line when the TextBox opened; after editing the caret moves by the difference
     * to textLengthNow.
     */
    public int textLengthAtEdit;

    public int textLengthNow;

    /**
     * Caret offset from the page start, taken by caretOffset before the edited line is stored.
     */
    public int caretSnapshot;

    public String currentChar = "";
    public String lastChar = "";

    /**
     * Editor repaint flags handled in paint: a full redraw of the text, a new wrap of the page
     * from mailBuffer, and a caret move to caretSnapshot after that wrap.
     */
    public boolean needsCaretSync = false;
    public boolean needsLineRelayout = false;
    public boolean needsCaretRestore = false;
    public TextBox composeBox;
    public TextField recipientField;
    public TextField subjectField;
    public TextField signatureField;
    public TextBox nameBox;
    /**
     * Values for the next new-address form; showNewAddressForm clears them once used.
     */
    public String prefillAddress = "";
    public String prefillName = "";
    /**
     * Contact index found by the last search; showAddressBook preselects it unless it is 0.
     */
    public int addressIndex;

    /**
     * Releasing # on the header preview (state 9) empties composeBuffer and returns to the editor;
     * the press that opened it is handled in keyPressed, so the preview shows only while the key
     * is held.
     */
    public void keyReleased(int keyCode) {
        if ((this.screenState == 9) && (keyCode == KEY_POUND)) {
            composeBuffer.delete(0, composeBuffer.length());
            this.needsCaretSync = true;
            this.screenState = 4;
        }
    }

    /**
     * Turns key presses into cursor moves for the current screen: that screen's index is copied
     * into menuCursor and cursorColumn, up and down or left and right change them, they are copied
     * back, and every index is then wrapped into range before the repaint. Direction codes here
     * are -1 up, -2 down, -3 left and -4 right; -5 to -8 go to handleSoftKey.
     */
    public void keyPressed(int keyCode) {
        this.splashShowing = false;
        // 101-px devices send other codes: -1 becomes select (-6) and -59 to -62 become the four
        // directions. -1 is remapped before -59 turns into -1, so that press stays up.
        if (this.smallScreen) {
            if (keyCode == -1) { keyCode = -6; }
            if (keyCode == -59) { keyCode = -1; }
            if (keyCode == -60) { keyCode = -2; }
            if (keyCode == -61) { keyCode = -3; }
            if (keyCode == -62) { keyCode = -4; }
        }
        // A key press dismisses a finished status (done, error or no-mail states) by clearing
        // MailSender.state, so paint stops redrawing the box.
        if ((MailSender.state > 0) && ((MailSender.state == 30) || (MailSender.state == 2) || (MailSender.state == 333) || (MailSender.state == 50) || (MailSender.state == 32) || (MailSender.state == 23) || (MailSender.state == 18))) {
            MailSender.state = 0;
        }
        // After a send the first key press only restores the editor and does nothing else.
        if (this.sendDone) {
            this.needsCaretSync = true;
            this.sendDone = false;
            return;
        }
        // Soft keys run their command first; the rest of this method still runs with the same key
        // code.
        if (keyCode < 0) handleSoftKey(keyCode);
        if (this.screenState == 0) {
            this.menuCursor = this.menuSelection;
        }
        if (this.screenState == 1) {
            this.menuCursor = this.messageIndex;
        }
        if (this.screenState == 2) {
            this.menuCursor = this.pageNumber;
        }
        if (this.screenState == 3) {
            this.menuCursor = this.accountIndex;
        }
        if (this.screenState == 5) {
            this.menuCursor = this.messageCursor;
        }
        if (this.screenState == 4) {
            this.menuCursor = this.lineIndex;
            this.cursorColumn = this.caretIndex;
        }
        // Up on the first line of a later page moves to the previous page, whose start offset is
        // already in lineOffsets.
        if ((this.screenState == 4) && (keyCode == -1) && (this.lineIndex == 0) && (this.pageNumber != 0)) {
            clearLineBuffer();
            this.pageNumber -= 1;
            this.lastChar = "";
            this.needsLineRelayout = true;
            return;
        }
        // Star in the message view saves the sender to the address book, without one leading '<'
        // and one trailing '>'.
        if ((this.screenState == 2) && (keyCode == KEY_STAR)) {
            this.screenState = 10;
            this.prefillAddress = this.messageSenders[this.messageIndex];
            if (this.prefillAddress.charAt(0) == '<') {
                this.prefillAddress = this.prefillAddress.substring(1);
            }
            if (this.prefillAddress.charAt(this.prefillAddress.length() - 1) == '>') {
                this.prefillAddress = this.prefillAddress.substring(0, this.prefillAddress.length() - 1);
            }
            showNewAddressForm();
        }

        // # in the editor draws a To and Subject preview, which keyReleased clears.
        if ((this.screenState == 4) && (keyCode == KEY_POUND)) {
            composeBuffer.append("To:\r▲" + this.toAddress + "\r▼");
            composeBuffer.append("Subject:\r▲" + this.subject + "\r▼ ");
            this.screenState = 9;
            drawComposePreview();
        }

        // Down from the last line moves to the next page when its start offset is known.
        if ((this.screenState == 4) && (keyCode == -2) && (this.lineBuffer[(this.lineIndex + 1)] == null) && (this.lineOffsets[(this.pageNumber + 1)] != 0)) {
            clearLineBuffer();
            this.pageNumber += 1;
            this.lastChar = "";
            this.needsLineRelayout = true;
            return;
        }

        // Shortcuts on the account screen: 2 adds an account and 5 deletes the selected one.
        if ((this.screenState == 3) && (keyCode == KEY_NUM2)) {
            showAccountForm(0);
        }

        if ((this.screenState == 3) && (keyCode == KEY_NUM5) && (this.accountNames[this.accountIndex] != null)) {
            deleteAccount(this.accountIndex);
        }

        this.lastMenuSelection = this.menuSelection;


        // 4 and 6 also move left and right, so the number keys work on devices without direction
        // codes.
        if (keyCode == -1) { this.menuCursor -= 1; }
        if (keyCode == -2) { this.menuCursor += 1; }
        if ((keyCode == -3) || (keyCode == KEY_NUM4)) { this.cursorColumn -= 1; }
        if ((keyCode == -4) || (keyCode == KEY_NUM6)) { this.cursorColumn += 1; }
        if (this.screenState == 0) {
            this.menuSelection = this.menuCursor;
        }
        if (this.screenState == 1) {
            this.messageIndex = this.menuCursor;
        }
        if (this.screenState == 2) {
            this.pageNumber = this.menuCursor;
        }
        if (this.screenState == 5) {
            this.messageCursor = this.menuCursor;
        }
        if (this.screenState == 3) {
            this.accountIndex = this.menuCursor;
        }
        if (this.screenState == 4) {
            this.lineIndex = this.menuCursor;
            this.caretIndex = this.cursorColumn; }
        // # in the message view shows or hides the reply tab bar; topOffset moves the text 30 px
        // down while the bar is shown.
        if (this.screenState == 2) {
            if (keyCode == KEY_POUND)
                if (this.replyPending) {
                    this.replyPending = false;
                    this.topOffset = 0;
                    this.needsTextRepaint = true;
                } else {
                    this.replyPending = true;
                    this.needsTextRepaint = true;
                    this.needsHeaderRedraw = true;
                    this.topOffset = 30;
                }
        }
        // Left and right move the tab cursor of the current screen; the wrap code below keeps each
        // cursor within its tab count.
        if ((this.screenState == 3) && ((keyCode == -3) || (keyCode == KEY_NUM4))) {
            this.accountCursor -= 1;
        }
        if ((this.screenState == 3) && ((keyCode == -4) || (keyCode == KEY_NUM6))) {
            this.accountCursor += 1;
        }
        if ((this.screenState == 2) && ((keyCode == -3) || (keyCode == KEY_NUM4))) {
            this.replyChoice -= 1;
        }
        if ((this.screenState == 2) && ((keyCode == -4) || (keyCode == KEY_NUM6))) {
            this.replyChoice += 1;
        }
        if ((this.screenState == 5) && ((keyCode == -3) || (keyCode == KEY_NUM4))) {
            this.subMenuIndex -= 1;
        }
        if ((this.screenState == 5) && ((keyCode == -4) || (keyCode == KEY_NUM6))) {
            this.subMenuIndex += 1;
        }
        if ((this.screenState == 1) && ((keyCode == -3) || (keyCode == KEY_NUM4))) {
            this.inboxTabCursor -= 1;
        }
        if ((this.screenState == 1) && ((keyCode == -4) || (keyCode == KEY_NUM6))) {
            this.inboxTabCursor += 1;
        }

        if (this.screenState == 4) {
            if (this.lineIndex < 0) {
                this.lineIndex = 0;
            }
            if (this.caretIndex < 0) {
                if (this.lineIndex > 0) {
                    this.caretIndex = this.lineBuffer[(this.lineIndex - 1)].length();
                    this.lineIndex -= 1;
                } else {
                    this.caretIndex = 0;
                }
            }
            // Moving down past the last line steps back onto it.
            if (this.lineBuffer[this.lineIndex] == null) {
                this.lineIndex -= 1;
            }
            if ((this.caretIndex > this.lineBuffer[this.lineIndex].length()) && (this.lineBuffer[(this.lineIndex + 1)] != null)) {
                this.lineIndex += 1;
                this.caretIndex = 0;
            }

            // A digit key opens the full-screen TextBox for the current line instead of inserting
            // the digit here.
            if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
                openTextEditor();
            }
        }

        // Wrapping: the menu runs over 0..8, so 9 becomes 0 and -1 becomes 8; message cursors wrap
        // over 0..maxIndex and accounts over 0..lastAccountIndex.
        if (this.menuSelection > 8) {
            this.menuSelection = 0;
        }
        if (this.menuSelection < 0) {
            this.menuSelection = 8;
        }
        if (this.messageCursor > this.maxIndex) {
            this.messageCursor = 0;
        }
        if (this.messageCursor < 0) {
            this.messageCursor = this.maxIndex;
        }
        if (this.messageIndex > this.maxIndex) {
            this.messageIndex = 0;
        }
        if (this.messageIndex < 0) {
            this.messageIndex = this.maxIndex;
        }
        if (this.accountIndex > this.lastAccountIndex) {
            this.accountIndex = 0;
        }
        if (this.accountIndex < 0) {
            this.accountIndex = this.lastAccountIndex;
        }
        if (this.pageNumber < 0) {
            this.pageNumber = 0;
        }
        // A page without a stored start offset is treated as past the end, which returns the view
        // to page 0.
        if (this.lineOffsets[this.pageNumber] == 0) {
            this.pageNumber = 0;
        }
        if (this.accountCursor > this.accountTabLeftEdges.length - 1) {
            this.accountCursor = 0;
        }
        if (this.accountCursor < 0) {
            this.accountCursor = (this.accountTabLeftEdges.length - 1);
        }
        if (this.replyChoice > this.mailTabLeftEdges.length - 1) {
            this.replyChoice = 0;
        }
        if (this.replyChoice < 0) {
            this.replyChoice = (this.mailTabLeftEdges.length - 1);
        }
        if (this.inboxTabCursor > this.inboxTabLeftEdges.length - 1) {
            this.inboxTabCursor = 0;
        }
        if (this.inboxTabCursor < 0) {
            this.inboxTabCursor = (this.inboxTabLeftEdges.length - 1);
        }
        if (this.subMenuIndex > this.outboxTabLeftEdges.length - 1) {
            this.subMenuIndex = 0;
        }
        if (this.subMenuIndex < 0) {
            this.subMenuIndex = (this.outboxTabLeftEdges.length - 1);
        }
        // Only the part of the current screen that may have changed is flagged for paint.
        if (this.screenState == 1) {
            this.needsListRepaint = true;
        }
        if (this.screenState == 2) {
            this.needsTextRepaint = true;
        }
        if (this.screenState == 5) {
            this.needsSubRepaint = true;
        }
        if (this.screenState == 3) {
            this.needsMenuRedraw = true;
        }
        repaint();
    }

    /**
     * Loads the install id from the "_cvim" store, creating it from the current time in
     * milliseconds when the store is empty, then loops until uiThread is replaced. After 1.4 s the
     * splash ends and the commands are added, and from then on blinkPhase flips at a steady pace.
     */
    public void run() {
        String str;
        if ((str = readRecordText("_cvim").toString()).equals("")) {
            sessionId = "" + System.currentTimeMillis();
            saveRecord("_cvim", sessionId);
        } else {
            sessionId = str;
        }
        lastTick = System.currentTimeMillis();
        this.lastRepaintTime = lastTick;
        Thread thread = Thread.currentThread();
        while (thread == this.uiThread) {
            lastTick = System.currentTimeMillis();
            if ((lastTick - this.lastRepaintTime > 1400L) && (this.splashShowing)) {
                setupCommands();
                this.splashShowing = false;
            }
            // With an 80 ms sleep, 200 ms has passed on every third pass, so blinkPhase flips
            // about every 240 ms.
            if ((!this.splashShowing) && (lastTick - this.lastRepaintTime > 200L)) {
                this.lastRepaintTime = lastTick;
                if (this.blinkPhase == 0) { this.blinkPhase = 1; } else {
                    this.blinkPhase = 0;
                }
                repaint();
            }
            repaint();
            try {
                Thread.sleep(80L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws on demand: the splash while it shows, otherwise the pending worker states and then
     * each dirty part of the current screen. The worker reports progress only through
     * MailSender.state, and since run() repaints every 80 ms, the status branches below run again
     * on each repaint until the state changes or a key press clears it.
     */
    public void paint(Graphics g) {
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        this.anchorFlags = Graphics.TOP | Graphics.LEFT;
        // Splash: the wide logo on screens at least 176 px wide, else the 127-px logo centred, or
        // pinned to the bottom edge on smaller screens. Example: a 128x160 screen puts it at (0,
        // 16).
        if (this.splashShowing) {
            g.setColor(0, 0, 150);
            g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            try {
                if (this.canvasWidth >= 176) {
                    this.wideLogo = Image.createImage("/gardeno60.png");
                    g.drawImage(this.wideLogo, (this.canvasWidth - this.wideLogo.getWidth()) / 2, (this.canvasHeight - this.wideLogo.getHeight()) / 2, this.anchorFlags);
                }

                if ((this.canvasWidth >= 127) && (this.canvasHeight >= 127) && (this.canvasWidth < 176)) {
                    g.drawImage(this.logoImage, (this.canvasWidth - 127) / 2, (this.canvasHeight - 127) / 2, this.anchorFlags);
                }
                else if ((this.canvasWidth < 127) || (this.canvasHeight < 127)) {
                    g.drawImage(this.logoImage, (this.canvasWidth - 127) / 2, this.canvasHeight - 127, this.anchorFlags);
                }
            }
            catch (Exception e) {
            }
            return;
        }

        // fontSize picks the font on each paint, so a change from saveSettings applies on the next
        // repaint.
        if (this.fontSize == 1) { g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)); }
        if (this.fontSize == 2) { g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)); }
        if (this.fontSize == 3) { g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE)); }
        this.canvasGraphics = g;
        this.currentFont = g.getFont();
        this.lineHeight = this.currentFont.getHeight();
        // The first paint also detects the 101-px-wide screen that needs key remapping.
        if (this.firstPaint) {
            drawChrome();
            this.firstPaint = false;
            if (this.canvasWidth == 101) { this.smallScreen = true; }
        }
        if (this.needsHeaderRedraw) {
            drawChrome();
            this.needsHeaderRedraw = false;
        }
        if (this.lastMenuSelection != this.menuSelection) {
            drawMenuIcons();
        }
        // State 7: the worker has a message list. It is moved to 17 first so later repaints show
        // Receiving, then fetchNewMail compares the list with stored messages.
        if (MailSender.state == 7) {
            MailSender.state = 17;
            fetchNewMail();
        }

        // State 9: downloaded messages, with any header-only entries in front, are parsed as
        // unread, sender names trimmed and each saved to its own store; the number found is added
        // to unreadTotal and the run moves to the next account. Setting state 4 keeps this from
        // running twice.
        if (MailSender.state == 9) {
            resetMessageArrays();
            this.canvasGraphics.setColor(0, 0, 0);
            mailBuffer.delete(0, mailBuffer.length());
            if (this.pendingList.length() > 1) {
                pendingContent = (this.pendingList + pendingContent);
            }
            mailBuffer.append(pendingContent);
            parseMessages(1);
            trimSenderNames();
            this.messageIndex = 0;
            saveMessageRecords();
            MailSender.state = 4;
            this.unreadTotal += this.rowIndex;
            if (!this.receiveDone) {
                fetchNextAccount();
            }
        }
        if (MailSender.state == 2) {
            drawStatusBox(" Error! ->" + pendingContent, " Server " + this.popServer, 2);
        }
        if (MailSender.state == 5) {
            drawStatusBox(" Connecting...", " Server " + this.popServer, 0);
        }
        // State 6: no mail on this server; fetchNextAccount sets a new state, so this box shows
        // once.
        if (MailSender.state == 6) {
            drawStatusBox(" No mail", " Server " + this.popServer, 0);
            fetchNextAccount();
        }

        // State 12: nothing new to download on this account, as set by fetchNewMail.
        if (MailSender.state == 12) {
            fetchNextAccount();
        }
        if (MailSender.state == 16) {
            drawStatusBox(" Sending...", "", 1);
        }
        if (MailSender.state == 17) {
            drawStatusBox(" Receiving mail...", " Server " + this.popServer, 1);
        }
        if (MailSender.state == 333) {
            drawStatusBox(" Error: version", " is not activated", 1);
        }

        // State 18: a send finished. The outbox store that was sent is deleted; during an outbox
        // run the next message goes out and sendMail's state 16 ends this branch, otherwise the
        // box stays until a key clears the state.
        if (MailSender.state == 18) {
            if (this.outboxRecord.length() > 0) {
                deleteRecord(this.outboxRecord);
                this.outboxRecord = "";
                resetMessageArrays();
            }
            drawStatusBox(" Mail send", "", 1);
            this.sendDone = true;
            if (!this.outboxDone) {
                sendNextMessage();
            }
        }
        if (MailSender.state == 30) {
            drawStatusBox(" No new mail ", "", 1);
            this.receiveDone = true;
        }
        if (MailSender.state == 50) {
            drawStatusBox(" No accounts", "", 2);
            this.receiveDone = true;
        }
        if (MailSender.state == 32) {
            drawStatusBox(" " + this.unreadTotal + " new messages", "", 1);
            this.receiveDone = true;
        }
        if (MailSender.state == 23) {
            drawStatusBox(" Error receiving", "", 2);
            this.sendDone = true;
        }
        // Each dirty flag is cleared before its drawing call.
        if (this.needsTextRepaint) {
            this.needsTextRepaint = false;
            drawMailBody();
        }
        if (this.needsSubRepaint) {
            this.needsSubRepaint = false;
            drawOutboxList();
        }
        if (this.needsListRepaint) {
            this.needsListRepaint = false;
            drawFolderList();
        }
        // The page is wrapped again from mailBuffer; after an Insert the caret goes to the saved
        // offset shifted by how much the line grew or shrank.
        if (this.needsLineRelayout) {
            this.needsLineRelayout = false;
            relayoutLines();
            if (this.needsCaretRestore) {
                restoreCaret(this.caretSnapshot + (this.textLengthNow - this.textLengthAtEdit));
            }
        }

        if ((this.screenState == 4) && (this.needsCaretSync)) {
            drawComposeText();
            this.needsCaretSync = false;
        }

        if (this.needsMenuRedraw) {
            if (this.screenState == 0) { drawMenuIcons(); }
            if (this.screenState == 3) { drawAccountList(); }
            this.needsMenuRedraw = false;
        }

        // Tab highlights are drawn on every paint so they blink with blinkPhase.
        if (this.screenState == 3) {
            drawAccountsHighlight();
        }
        if ((this.screenState == 2) && (this.replyPending)) {
            drawMailHighlight();
        }

        if (this.screenState == 5) {
            drawOutboxHighlight();
        }

        if (this.screenState == 1) {
            drawInboxHighlight();
        }

        // The caret is not drawn while state 16, 17 or 18 shows a sending, receiving or sent box.
        if ((this.screenState == 4) && (MailSender.state != 17) && (MailSender.state != 16) && (MailSender.state != 18)) {
            updateCaretPosition();

            drawCaret();
        }
    }

    /**
     * Page background: beige, a white area below the 30-px header, the title banner at the top
     * left and a black frame.
     */
    public final void drawChrome() {
        this.canvasGraphics.setColor(239, 235, 222);
        this.canvasGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        this.canvasGraphics.setColor(255, 255, 255);
        this.canvasGraphics.fillRect(0, 30, this.canvasWidth, this.canvasHeight - 30);
        this.canvasGraphics.drawImage(this.titleBanner, 0, 0, 0);
        this.canvasGraphics.setColor(0, 0, 0);
        this.canvasGraphics.drawLine(0, 30, this.canvasWidth, 30);
        this.canvasGraphics.drawRect(0, 0, this.canvasWidth - 1, this.canvasHeight - 1);
    }

    /**
     * Rows start at the selected message, which sits in the highlighted top row, then the list
     * wraps to the messages before it. Numbers are 1-based; four messages with messageIndex 2 give
     * rows 3, 4, 1, 2. Unread ("on") rows are blue and rows larger than maxMailSize red, red
     * taking precedence.
     */
    public final void drawFolderList() {
        this.rowIndex = 0;
        this.canvasGraphics.setColor(249, 255, 249);
        // Clears a band one line tall per array slot, enough to cover the previous list.
        this.canvasGraphics.fillRect(3, 31, this.canvasWidth - 3, this.messageSenders.length * this.lineHeight);
        this.canvasGraphics.setColor(200, 200, 255);
        this.canvasGraphics.fillRect(3, 31, this.canvasWidth - 3, this.lineHeight);
        this.loopIndex = this.messageIndex;
        this.canvasGraphics.setColor(0, 0, 0);
        // the list starts at the selected message and wraps around
        while (this.messageSenders[this.loopIndex] != null) {
            this.canvasGraphics.setColor(0, 0, 0);
            if (this.messageFlags[this.loopIndex] != null && this.messageFlags[this.loopIndex].equals("on")) {
                this.canvasGraphics.setColor(0, 0, 255);
            }
            if (Integer.parseInt(this.messageSizes[this.loopIndex]) > this.maxMailSize) {
                this.canvasGraphics.setColor(255, 0, 0);
            }
            this.canvasGraphics.drawString("" + (this.loopIndex + 1) + " " + this.messageSenders[this.loopIndex], 5,
                    31 + this.lineHeight * this.rowIndex, this.anchorFlags);
            this.rowIndex++;
            this.loopIndex++;
        }
        this.loopIndex = 0;
        while (this.loopIndex < this.messageIndex) {
            this.canvasGraphics.setColor(0, 0, 0);
            if (this.messageFlags[this.loopIndex] != null && this.messageFlags[this.loopIndex].equals("on")) {
                this.canvasGraphics.setColor(0, 0, 255);
            }
            if (Integer.parseInt(this.messageSizes[this.loopIndex]) > this.maxMailSize) {
                this.canvasGraphics.setColor(255, 0, 0);
            }
            this.canvasGraphics.drawString("" + (this.loopIndex + 1) + " " + this.messageSenders[this.loopIndex], 5,
                    31 + this.lineHeight * this.rowIndex, this.anchorFlags);
            this.rowIndex++;
            this.loopIndex++;
        }
    }

    /**
     * Same rotated layout as drawFolderList, keyed by messageCursor, showing each outbox store
     * name without its "_o" prefix, which leaves the save time.
     */
    public final void drawOutboxList() {
        this.rowIndex = 0;
        this.canvasGraphics.setColor(249, 255, 249);
        this.canvasGraphics.fillRect(3, 31, this.canvasWidth - 3, this.messageSenders.length * this.lineHeight);
        this.canvasGraphics.setColor(200, 200, 255);
        this.canvasGraphics.fillRect(3, 31, this.canvasWidth - 3, this.lineHeight);
        this.loopIndex = this.messageCursor;
        this.canvasGraphics.setColor(0, 0, 0);
        while (this.messageIds[this.loopIndex] != null) {
            this.canvasGraphics.setColor(0, 0, 0);
            this.canvasGraphics.drawString(" " + this.messageIds[this.loopIndex].substring(2), 5,
                    31 + this.lineHeight * this.rowIndex, this.anchorFlags);
            this.rowIndex++;
            this.loopIndex++;
        }
        this.loopIndex = 0;
        while (this.loopIndex < this.messageCursor) {
            this.canvasGraphics.setColor(0, 0, 0);
            this.canvasGraphics.drawString(" " + this.messageIds[this.loopIndex].substring(2), 5,
                    31 + this.lineHeight * this.rowIndex, this.anchorFlags);
            this.rowIndex++;
            this.loopIndex++;
        }
    }

    /**
     * Draws the nine icons 15 px apart with the selected one first in the white band at menuTop,
     * then wraps; selection 7 gives icons 7, 8, then 0 to 6. Setting lastMenuSelection here stops
     * paint from redrawing the menu again.
     */
    public final void drawMenuIcons() {
        this.rowIndex = 0;
        this.lastMenuSelection = this.menuSelection;
        this.canvasGraphics.setColor(220, 220, 220);
        // Grey panel nine icons tall: 9 * 15 - 10 = 125 px.
        this.canvasGraphics.fillRect(3, 18, 92, this.menuIcons.length * 15 - 10);
        this.canvasGraphics.setColor(220, 220, 220);
        this.canvasGraphics.fillRect(7, 19 + this.menuIcons.length * 15, 92, 5);
        this.canvasGraphics.setColor(0, 0, 0);
        this.canvasGraphics.drawRect(2, 17, 92, this.menuIcons.length * 15);
        this.canvasGraphics.setColor(255, 255, 255);
        this.canvasGraphics.fillRect(3, this.menuTop, 91, 15);
        this.loopIndex = this.menuSelection;
        while (this.loopIndex < this.menuIcons.length) {
            this.canvasGraphics.drawImage(this.menuIcons[this.loopIndex], 5, this.menuTop + 15 * this.rowIndex, 0);
            this.rowIndex++;
            this.loopIndex++;
        }
        this.loopIndex = 0;
        while (this.loopIndex < this.menuSelection) {
            this.canvasGraphics.drawImage(this.menuIcons[this.loopIndex], 5, this.menuTop + 15 * this.rowIndex, 0);
            this.rowIndex++;
            this.loopIndex++;
        }
    }

    /**
     * Wraps mailBuffer from the current page's start into lines at most the width less 6 px. A \r
     * or \n ends the line and the next one starts with a ° mark, so "\r\n" gives two breaks. When
     * one more line would pass the bottom, the offset reached becomes the next page's start.
     * Example: height 160, 12-px lines and topOffset 0: the stop test (row + 2) * 12 > 160 first
     * holds at row 12, after 13 lines.
     */
    public final void drawMailBody() {
        this.canvasGraphics.setColor(249, 249, 255);
        this.canvasGraphics.fillRect(0, 1 + this.topOffset, this.canvasWidth, this.canvasHeight - 1 - this.topOffset);
        this.canvasGraphics.setColor(0, 0, 0);
        this.lineYOffset = 0;
        this.lineText = "";
        this.rowIndex = 0;
        this.loopIndex = this.lineOffsets[this.pageNumber];
        while (this.loopIndex < mailBuffer.length()) {
            // ▲ and ▼ switch between highlighted and normal text
            if (mailBuffer.charAt(this.loopIndex) == '\u25b2') {
                this.canvasGraphics.setColor(0, 0, 255);
                this.loopIndex++;
            }
            if (mailBuffer.charAt(this.loopIndex) == '\u25bc') {
                this.canvasGraphics.setColor(0, 0, 0);
                this.loopIndex++;
            }
            if (mailBuffer.charAt(this.loopIndex) != '\n' && mailBuffer.charAt(this.loopIndex) != '\r') {
                this.tokenChar = "" + mailBuffer.charAt(this.loopIndex);
            }
            if (mailBuffer.charAt(this.loopIndex) == '\r' || mailBuffer.charAt(this.loopIndex) == '\n') {
                this.tokenChar = "\u00b0";
            }
            if (this.currentFont.stringWidth(this.lineText + this.tokenChar) + 6 <= this.canvasWidth
                    && !this.tokenChar.equals("\u00b0")) {
                this.lineText = this.lineText + this.tokenChar;
            } else {
                // A line is drawn when the next character would not fit or a line break is met;
                // that character starts the new line.
                this.canvasGraphics.drawString(this.lineText, 3, this.lineYOffset + 1 + this.topOffset, this.anchorFlags);
                this.lineText = this.tokenChar;
                this.lineYOffset += this.lineHeight;
                if ((this.rowIndex + 1) * this.lineHeight + this.lineHeight + this.topOffset > this.canvasHeight) {
                    this.lineText = "";
                    if (this.loopIndex < mailBuffer.length()) {
                        this.lineOffsets[this.pageNumber + 1] = this.loopIndex;
                    }
                    break;
                }
                this.rowIndex++;
            }
            this.loopIndex++;
        }
        if (this.lineText != "") {
            this.canvasGraphics.drawString(this.lineText, 3, this.lineYOffset + 1 + this.topOffset, this.anchorFlags);
        }
        this.canvasGraphics.drawRect(2, this.topOffset, this.canvasWidth - 4, this.canvasHeight - 1 - this.topOffset);
        // The thumb shows where the page starts within the whole text.
        drawScrollBar(mailBuffer.length(), this.lineOffsets[this.pageNumber], this.loopIndex);
    }

    /**
     * Parses mailBuffer into the message arrays. Characters collect in tokenChar until a tag: !sb#
     * topic, !id# id, !on# flag, !cn# body, !sz# size, !fr# sender. Each tag stores the text
     * before it in the current message; !fr# also moves to the next message, so it must end each
     * message. Mode 1 marks each message unread, over any !on# value. Example:
     * "m1!id#120!sz#Ann!fr#" gives one message with sender "Ann", size "120" and id "m1" padded
     * with 15 '*'.
     */
    public final void parseMessages(int mode) {
        // Clears pendingContent, which callers have already copied into mailBuffer.
        pendingContent = null;
        this.lineText = "";
        this.rowIndex = 0;
        this.tokenChar = "";
        this.loopIndex = 0;
        // one slot of each array stays empty to mark the end of the list
        int capacity = Math.min(Math.min(this.messageSenders.length, this.messageIds.length),
                Math.min(Math.min(this.messageBodies.length, this.messageSizes.length),
                        Math.min(this.messageTopics.length, this.messageFlags.length))) - 1;
        // fields end with four-character tags; "!fr#" closes a message
        while (this.loopIndex < mailBuffer.length() - 3 && this.rowIndex < capacity) {
            this.lineText = "" + mailBuffer.charAt(this.loopIndex);
            // The four characters at the cursor; when they form no tag, only the current character
            // is added to the field text.
            this.tokenBuffer = "" + mailBuffer.charAt(this.loopIndex) + mailBuffer.charAt(this.loopIndex + 1)
                    + mailBuffer.charAt(this.loopIndex + 2) + mailBuffer.charAt(this.loopIndex + 3);
            if (this.tokenBuffer.equals("!sb#")) {
                this.messageTopics[this.rowIndex] = this.tokenChar;
                this.tokenChar = "";
                this.lineText = "";
                // Skips the rest of the tag; the increment at the end of the loop steps past its
                // last character.
                this.loopIndex += 3;
            }
            if (this.tokenBuffer.equals("!id#")) {
                // Short ids are padded to at least 15 characters, which substring(1, 15) in
                // isMessageStored and saveMessageRecords needs.
                if (this.tokenChar.length() < 16) {
                    this.tokenChar = this.tokenChar + "***************";
                }
                this.messageIds[this.rowIndex] = this.tokenChar;
                this.tokenChar = "";
                this.lineText = "";
                this.loopIndex += 3;
            }
            if (this.tokenBuffer.equals("!on#")) {
                this.messageFlags[this.rowIndex] = this.tokenChar;
                this.tokenChar = "";
                this.lineText = "";
                this.loopIndex += 3;
            }
            if (this.tokenBuffer.equals("!cn#")) {
                this.messageBodies[this.rowIndex] = this.tokenChar;
                this.tokenChar = "";
                this.lineText = "";
                this.loopIndex += 3;
            }
            if (this.tokenBuffer.equals("!sz#")) {
                this.messageSizes[this.rowIndex] = this.tokenChar;
                this.tokenChar = "";
                this.lineText = "";
                this.loopIndex += 3;
            }
            if (this.tokenBuffer.equals("!fr#")) {
                this.messageSenders[this.rowIndex] = this.tokenChar;
                if (mode == 1) {
                    this.messageFlags[this.rowIndex] = "on";
                }
                this.rowIndex++;
                this.tokenChar = "";
                this.loopIndex += 3;
            } else {
                this.tokenChar = this.tokenChar + this.lineText;
            }
            this.loopIndex++;
        }
        // -1 when nothing was parsed.
        this.maxIndex = this.rowIndex - 1;
    }

    /**
     * Drops a display name before '<', keeping the bracketed part, so "Ann <ann>" becomes "<ann>".
     * A sender starting with '<' or without one is left unchanged.
     */
    public final void trimSenderNames() {
        this.loopIndex = 0;
        while (this.messageSenders[this.loopIndex] != null) {
            if (this.messageSenders[this.loopIndex].indexOf("<") > 0) {
                this.messageSenders[this.loopIndex] = this.messageSenders[this.loopIndex]
                        .substring(this.messageSenders[this.loopIndex].indexOf("<"));
            }
            this.loopIndex++;
        }
    }

    /**
     * Stores one string as the only record of the named store: the store is deleted first, then
     * created and written, so any earlier value is replaced. Errors are ignored.
     */
    public final void saveRecord(String name, String value) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            try {
                dataStream.writeUTF(value);
                dataStream.close();
                stream.close();
            } catch (IOException e) {
            }
            store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            store.closeRecordStore();
            return;
        } catch (RecordStoreException e) {
            return;
        }
    }

    /**
     * Stores all values as one record of consecutive UTF strings in order; readRecordArray reads
     * them back in the same order and count. The store is deleted first so it holds only this
     * record.
     */
    public final void saveRecordArray(String name, String[] values) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            try {
                for (int i = 0; i < values.length; i++) {
                    dataStream.writeUTF(values[i]);
                }
                dataStream.close();
                stream.close();
            } catch (IOException e) {
            }
            store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            store.closeRecordStore();
            return;
        } catch (RecordStoreException e) {
            return;
        }
    }

    /**
     * First step of a fetch: the worker gets the current account's server, user and password with
     * content "#ask#", and state 5 plus a repaint shows Connecting before launch.
     */
    public final void requestMessageList() {
        MailSender.destination = "pop";
        MailSender.content = "#ask#";
        MailSender.header = this.popServer;
        MailSender.account = this.popUser;
        MailSender.secret = this.popPassword;
        MailSender.versionKey = clientKey;
        MailSender.installId = sessionId;
        MailSender.state = 5;
        repaint();
        this.mailWorker.launch();
    }

    /**
     * Parses the server's message list (mode 0, flags untouched) and splits new messages by size:
     * ids below maxMailSize go into a comma list to download, larger ones become header-only
     * records in pendingList with the placeholder body. A size that does not parse counts as 0.
     * Example: sizes 500 and 5000 with a limit of 1000 download only the first.
     */
    public final void fetchNewMail() {
        this.pendingList = "";
        mailBuffer.delete(0, mailBuffer.length());
        mailBuffer.append(pendingContent);
        resetMessageArrays();
        parseMessages(0);
        this.loopIndex = 0;
        String idList = "";
        while (this.messageIds[this.loopIndex] != null) {
            int size;
            try {
                size = Integer.parseInt(this.messageSizes[this.loopIndex]);
            } catch (Exception e) {
                size = 0;
            }
            if (!isMessageStored(this.messageIds[this.loopIndex]) && size < this.maxMailSize) {
                idList = idList + this.messageIds[this.loopIndex] + ",";
            }
            // messages too big to download are kept as headers only
            if (!isMessageStored(this.messageIds[this.loopIndex]) && size >= this.maxMailSize) {
                this.pendingList = this.pendingList + this.messageIds[this.loopIndex] + "!id#"
                        + this.messageSizes[this.loopIndex] + "!sz#" + this.placeholderText + "!cn#"
                        + this.messageSenders[this.loopIndex] + "!fr#";
            }
            this.loopIndex++;
        }
        // Only large new messages: state 9 stores their header records straight away, without a
        // download.
        if (idList.equals("") && this.pendingList.length() > 1) {
            MailSender.state = 9;
            pendingContent = this.pendingList;
            this.pendingList = "";
            return;
        }
        // Nothing new on this account: state 12 moves on to the next one.
        if (idList.equals("")) {
            MailSender.state = 12;
            return;
        }
        // Otherwise the worker downloads the listed ids with "#rms#" followed by the comma list;
        // pendingList is kept and put in front of the downloaded text in the state-9 branch.
        resetMessageArrays();
        MailSender.destination = "pop";
        MailSender.content = "#rms#" + idList;
        MailSender.header = this.popServer;
        MailSender.account = this.popUser;
        MailSender.secret = this.popPassword;
        MailSender.versionKey = clientKey;
        MailSender.installId = sessionId;
        this.mailWorker.launch();
    }

    /**
     * Redraws the page and menu, then a three-line box at y 35 with two lines of text. Style 2 is
     * pink, 3 cyan, and 0 or 1 white.
     */
    public final void drawStatusBox(String firstLine, String secondLine, int style) {
        drawChrome();
        drawMenuIcons();
        this.canvasGraphics.setColor(255, 255, 255);
        if (style == 0) {
            this.canvasGraphics.setColor(255, 255, 255);
        }
        if (style == 1) {
            this.canvasGraphics.setColor(255, 255, 255);
        }
        if (style == 2) {
            this.canvasGraphics.setColor(255, 200, 200);
        }
        if (style == 3) {
            this.canvasGraphics.setColor(200, 255, 255);
        }
        this.canvasGraphics.fillRect(4, 35, this.canvasWidth - 6, this.lineHeight * 3);
        this.canvasGraphics.setColor(0, 0, 255);
        this.canvasGraphics.drawRect(4, 35, this.canvasWidth - 6, this.lineHeight * 3);
        this.canvasGraphics.drawString(firstLine, 4, this.lineHeight / 2 + 35, this.anchorFlags);
        this.canvasGraphics.drawString(secondLine, 4, this.lineHeight / 2 + this.lineHeight + 35 + 3, this.anchorFlags);
    }

    /**
     * Fresh empty arrays; callers refill them from the stores or from a parse.
     */
    public final void resetMessageArrays() {
        String[] stores = listStores();
        // room for every stored message and fifty more, with an empty slot left to end the list
        int size = (stores == null ? 0 : stores.length) + 50;
        this.messageIds = new String[size];
        this.messageSenders = new String[size];
        this.messageBodies = new String[size];
        this.messageTopics = new String[size];
        this.messageSizes = new String[size];
        this.messageFlags = new String[size];
    }

    /**
     * True when characters 1 to 14 of the id equal a store name, which is the name
     * saveMessageRecords gives each message; false when no stores exist.
     */
    public final boolean isMessageStored(String messageId) {
        String[] stores;
        if ((stores = listStores()) == null) {
            return false;
        }
        for (int i = 0; i < stores.length; i++) {
            if (messageId.substring(1, 15).equals(stores[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * All record store names of this suite, or null when there are none or listing fails; callers
     * check for null.
     */
    public final String[] listStores() {
        String[] stores;
        try {
            stores = RecordStore.listRecordStores();
        } catch (Exception e) {
            stores = null;
        }
        return stores;
    }

    /**
     * Saves each parsed message to a store named by characters 1 to 14 of its id, with five
     * fields: sender, size, flag, topic and body. A missing or "null" topic becomes "****" and a
     * missing flag "on".
     */
    public final void saveMessageRecords() {
        this.loopIndex = 0;
        while (this.messageIds[this.loopIndex] != null) {
            if (this.messageTopics[this.loopIndex] == null || this.messageTopics[this.loopIndex].equals("null")) {
                this.messageTopics[this.loopIndex] = "****";
            }
            if (this.messageFlags[this.loopIndex] == null) {
                this.messageFlags[this.loopIndex] = "on";
            }
            String[] fields = {this.messageSenders[this.loopIndex], this.messageSizes[this.loopIndex],
                    this.messageFlags[this.loopIndex], this.messageTopics[this.loopIndex],
                    this.messageBodies[this.loopIndex]};
            saveRecordArray(this.messageIds[this.loopIndex].substring(1, 15), fields);
            this.loopIndex++;
        }
    }

    /**
     * Saves one message under messageIds[index], which for inbox rows is the store it was read
     * from. Missing fields get fixed placeholders first (a fixed topic text, size "999999", flag
     * "off") so each writeUTF has a value.
     */
    public final void saveMessage(int index) {
        if (this.messageTopics[index] == null || this.messageTopics[index].equals("null")) {
            this.messageTopics[index] = "\u0411\u0435\u0437 \u0442\u0435\u043c\u044b";
        }
        if (this.messageSenders[index] == null) {
            this.messageSenders[index] = "error";
        }
        if (this.messageSizes[index] == null) {
            this.messageSizes[index] = "999999";
        }
        if (this.messageFlags[index] == null) {
            this.messageFlags[index] = "off";
        }
        if (this.messageBodies[index] == null) {
            this.messageBodies[index] = "Wrong message";
        }
        String[] fields = {this.messageSenders[index], this.messageSizes[index], this.messageFlags[index],
                this.messageTopics[index], this.messageBodies[index]};
        saveRecordArray(this.messageIds[index], fields);
    }

    /**
     * -6 and -5 act as Select, -7 and -8 as Back.
     */
    public final void handleSoftKey(int keyCode) {
        if (keyCode == -6) {
            commandAction(this.commandSet.selectCommand, this);
        }
        if (keyCode == -7) {
            commandAction(this.commandSet.backCommand, this);
        }
        if (keyCode == -5) {
            commandAction(this.commandSet.selectCommand, this);
        }
        if (keyCode == -8) {
            commandAction(this.commandSet.backCommand, this);
        }
    }

    /**
     * Fills the message arrays from stores: folder 1 lists stores whose names do not start with
     * "_" (received mail), folder 2 those starting with "_o" (outbox). Each record's first
     * fieldCount strings fill sender, size and flag, and with more than three fields also topic
     * and body; missing fields get placeholders. Example: stores "_set", "m1" and "_oX" give "m1"
     * for folder 1 and "_oX" for folder 2.
     */
    public final void loadMessageHeaders(int fieldCount, int folder) {
        resetMessageArrays();
        String[] stores = listStores();
        this.rowIndex = 0;
        if (stores == null) {
            return;
        }
        this.loopIndex = 0;
        // folder 1 is the inbox (stores without "_"), folder 2 the outbox ("_o" stores)
        while (this.loopIndex < stores.length) {
            if (!stores[this.loopIndex].substring(0, 1).equals("_") && folder == 1 && stores[this.loopIndex] != null) {
                this.messageIds[this.rowIndex] = stores[this.loopIndex];
                this.rowIndex++;
            }
            if (stores[this.loopIndex].substring(0, 2).equals("_o") && folder == 2) {
                if (stores[this.loopIndex] != null) {
                    this.messageIds[this.rowIndex] = stores[this.loopIndex];
                }
                this.rowIndex++;
            }
            this.loopIndex++;
        }
        this.loopIndex = 0;
        while (this.loopIndex < this.rowIndex) {
            String[] fields = readRecordArray(this.messageIds[this.loopIndex], fieldCount);
            if (fields[0] == null) {
                fields[0] = "Wrong mess.";
            }
            if (fields[1] == null) {
                fields[1] = "9999999";
            }
            if (fields[2] == null) {
                fields[2] = "off";
            }
            this.messageSenders[this.loopIndex] = fields[0];
            this.messageSizes[this.loopIndex] = fields[1];
            this.messageFlags[this.loopIndex] = fields[2];
            if (fieldCount > 3) {
                if (fields[3] == null) {
                    fields[3] = "";
                }
                if (fields[4] == null) {
                    fields[4] = "Please, reload this message";
                }
                this.messageTopics[this.loopIndex] = fields[3];
                this.messageBodies[this.loopIndex] = fields[4];
            }
            this.loopIndex++;
        }
        // maxIndex is -1 when no store matched.
        this.maxIndex = this.loopIndex - 1;
    }

    /**
     * Returns the first string of the first record in the store, or an empty buffer when the store
     * has no record or reading fails. The store is opened with create set, so reading a missing
     * name leaves an empty store of that name; run() relies on the empty result to create the
     * install id.
     */
    public final StringBuffer readRecordText(String name) {
        String text = "";
        StringBuffer buffer = new StringBuffer();
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                byte[] data = records.nextRecord();
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(stream);
                try {
                    text = dataStream.readUTF();
                    dataStream.close();
                    stream.close();
                } catch (IOException e) {
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        buffer.append(text);
        return buffer;
    }

    /**
     * Reads up to count consecutive UTF strings of the first record. Reading stops at the first
     * IOException, such as running past the record, and the remaining entries stay null for
     * callers to replace. Example: a three-string record read with count 4 gives a null fourth
     * entry.
     */
    public final String[] readRecordArray(String name, int count) {
        String[] values = new String[count];
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                byte[] data = records.nextRecord();
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(stream);
                try {
                    for (int i = 0; i < count; i++) {
                        values[i] = dataStream.readUTF();
                    }
                    dataStream.close();
                    stream.close();
                } catch (IOException e) {
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return values;
    }

    /**
     * Rotated list like drawFolderList, starting at accountIndex. Enabled ("on") accounts are
     * black with the unlock icon, others grey with the lock icon; names are drawn without their
     * "_a" prefix.
     */
    public final void drawAccountList() {
        this.rowIndex = 0;
        this.canvasGraphics.setColor(249, 255, 249);
        this.canvasGraphics.fillRect(3, 31, this.canvasWidth - 3, this.messageSenders.length * this.lineHeight);
        this.canvasGraphics.setColor(200, 200, 255);
        this.canvasGraphics.fillRect(3, 31, this.canvasWidth - 3, this.lineHeight);
        this.loopIndex = this.accountIndex;
        this.canvasGraphics.setColor(0, 0, 0);
        while (this.accountNames[this.loopIndex] != null) {
            Image icon;
            if (this.accountEnabled[this.loopIndex].equals("on")) {
                this.canvasGraphics.setColor(0, 0, 0);
                icon = this.unlockIcon;
            } else {
                this.canvasGraphics.setColor(170, 170, 170);
                icon = this.lockIcon;
            }
            this.canvasGraphics.drawImage(icon, 5, 31 + this.lineHeight * this.rowIndex, 0);
            this.canvasGraphics.drawString(this.accountNames[this.loopIndex].substring(2), 15,
                    31 + this.lineHeight * this.rowIndex, this.anchorFlags);
            this.rowIndex++;
            this.loopIndex++;
        }
        this.loopIndex = 0;
        while (this.loopIndex < this.accountIndex) {
            Image icon;
            if (this.accountEnabled[this.loopIndex].equals("on")) {
                this.canvasGraphics.setColor(0, 0, 0);
                icon = this.unlockIcon;
            } else {
                this.canvasGraphics.setColor(170, 170, 170);
                icon = this.lockIcon;
            }
            this.canvasGraphics.drawImage(icon, 5, 31 + this.lineHeight * this.rowIndex, 0);
            this.canvasGraphics.drawString(this.accountNames[this.loopIndex].substring(2), 15,
                    31 + this.lineHeight * this.rowIndex, this.anchorFlags);
            this.rowIndex++;
            this.loopIndex++;
        }
    }

    /**
     * Collects stores starting with "_a" into fresh ten-entry arrays, parses each record, sets
     * lastAccountIndex and returns the number found. It also empties mailBuffer. lastAccountIndex
     * is left unchanged when no stores exist at all.
     */
    public final int loadAccounts() {
        String[] stores = listStores();
        this.accountNames = new String[10];
        this.accountServers = new String[10];
        this.accountUsers = new String[10];
        this.accountPasswords = new String[10];
        this.accountEnabled = new String[10];
        this.rowIndex = 0;
        if (stores != null) {
            this.loopIndex = 0;
            while (this.loopIndex < stores.length) {
                if (stores[this.loopIndex].substring(0, 2).equals("_a")) {
                    this.accountNames[this.rowIndex] = stores[this.loopIndex];
                    this.rowIndex++;
                }
                this.loopIndex++;
            }
            int i;
            for (i = 0; i < this.rowIndex; i++) {
                parseAccount(readRecordText(this.accountNames[i]), i);
            }
            this.lastAccountIndex = i - 1;
        }
        mailBuffer.delete(0, mailBuffer.length());
        return this.rowIndex;
    }

    // record format: server!user#password%state|, a delimiter inside a field with a backslash before it
    public final void parseAccount(StringBuffer record, int index) {
        // Walks the record once; text builds up in tokenBuffer, and each delimiter stores it in
        // the matching field and starts a new one. Example: "pop!ann#p\%w%on|" gives server "pop",
        // user "ann", password "p%w" and state "on".
        this.tokenChar = "";
        this.tokenBuffer = "";
        this.activeCount = 0;
        for (int pos = 0; pos < record.length(); pos++) {
            this.tokenChar = "" + record.charAt(pos);
            // A backslash copies the next character as text, so escaped delimiters stay in the
            // field.
            if (this.tokenChar.equals("\\")) {
                pos++;
                this.tokenBuffer = this.tokenBuffer + record.charAt(pos);
                continue;
            }
            if (this.tokenChar.equals("!")) {
                this.accountServers[index] = this.tokenBuffer;
                this.tokenBuffer = "";
                // Clearing tokenChar keeps the delimiter out of the next field, since every pass
                // appends tokenChar at the end.
                this.tokenChar = "";
            }
            if (this.tokenChar.equals("#")) {
                this.accountUsers[index] = this.tokenBuffer;
                this.tokenBuffer = "";
                this.tokenChar = "";
            }
            if (this.tokenChar.equals("%")) {
                this.accountPasswords[index] = this.tokenBuffer;
                this.tokenBuffer = "";
                this.tokenChar = "";
            }
            if (this.tokenChar.equals("|")) {
                if (this.tokenBuffer.equals("on")) {
                    this.activeCount++;
                }
                this.accountEnabled[index] = this.tokenBuffer;
                this.tokenBuffer = "";
                this.tokenChar = "";
            }
            this.tokenBuffer = this.tokenBuffer + this.tokenChar;
        }
        this.tokenBuffer = "";
    }

    /**
     * Mode 0 shows an empty form, mode 1 fills it from the account at accountIndex with the "_a"
     * prefix removed. commandAction saves it on an ITEM-type command while screenState is still 3.
     */
    public final void showAccountForm(int mode) {
        Form form = new Form("New Account");
        this.accountNameField = new TextField("Acc name", "", 50, TextField.ANY);
        this.serverField = new TextField("Pop server", "", 50, TextField.EMAILADDR);
        this.userField = new TextField("User name", "", 50, TextField.EMAILADDR);
        this.passwordField = new TextField("Password", "", 50, TextField.PASSWORD);
        form.append(this.accountNameField);
        form.append(this.serverField);
        form.append(this.userField);
        form.append(this.passwordField);
        if (mode == 1) {
            this.accountNameField.setString(this.accountNames[this.accountIndex].substring(2));
            this.serverField.setString(this.accountServers[this.accountIndex]);
            this.userField.setString(this.accountUsers[this.accountIndex]);
            this.passwordField.setString(this.accountPasswords[this.accountIndex]);
        }
        form.addCommand(this.commandSet.confirmCommand);
        form.addCommand(this.commandSet.backCommand);
        form.setCommandListener(this);
        Main.display.setCurrent(form);
    }

    /**
     * Writes the form as "_a"+name with each field escaped, in the order parseAccount reads; new
     * accounts start enabled.
     */
    public final void saveNewAccount() {
        saveRecord("_a" + this.accountNameField.getString(),
                escapeField(this.serverField.getString()) + "!" + escapeField(this.userField.getString()) + "#"
                        + escapeField(this.passwordField.getString()) + "%" + "on|");
    }

    // puts a backslash before each delimiter of the account record and before each backslash
    public final String escapeField(String value) {
        // Example: "a!b" becomes "a\!b", and a backslash is doubled.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            if ("!#%|\\".indexOf(value.charAt(i)) >= 0) {
                buffer.append('\\');
            }
            buffer.append(value.charAt(i));
        }
        return buffer.toString();
    }

    /**
     * Writes back the account at index, keeping its enabled state.
     */
    public final void saveAccount(int index) {
        saveRecord(this.accountNames[index],
                escapeField(this.accountServers[index]) + "!" + escapeField(this.accountUsers[index]) + "#"
                        + escapeField(this.accountPasswords[index]) + "%" + this.accountEnabled[index] + "|");
    }

    /**
     * Deletes the account's store, then reloads the arrays and redraws the list so indexes match
     * the remaining stores.
     */
    public final void deleteAccount(int index) {
        try {
            RecordStore.deleteRecordStore(this.accountNames[index]);
        } catch (RecordStoreException e) {
        }
        this.accountNames = new String[10];
        this.accountServers = new String[10];
        this.accountUsers = new String[10];
        this.accountPasswords = new String[10];
        this.accountEnabled = new String[10];
        loadAccounts();
        drawAccountList();
    }

    /**
     * Deletes the store named by messageIds[index]; failures are ignored.
     */
    public final void deleteMessage(int index) {
        try {
            RecordStore.deleteRecordStore(this.messageIds[index]);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * One step of a receive run, called by commandAction for the first account and by paint after
     * states 6, 9 and 12. Disabled accounts are skipped; past the last one the run ends with state
     * 30 (none new) or 32 (unreadTotal new). Otherwise the account's credentials are taken and
     * nextAccountIndex moves on before the request, so the next call handles the following
     * account.
     */
    public final void fetchNextAccount() {
        resetMessageArrays();
        if (this.lastAccountIndex == -1) {
            MailSender.state = 50;
            return;
        }
        // skip disabled accounts
        while (this.nextAccountIndex <= this.lastAccountIndex && !this.accountEnabled[this.nextAccountIndex].equals("on")) {
            this.nextAccountIndex++;
        }
        if (this.nextAccountIndex > this.lastAccountIndex) {
            if (this.unreadTotal == 0) {
                MailSender.state = 30;
            }
            if (this.unreadTotal > 0) {
                MailSender.state = 32;
            }
            this.receiveDone = true;
            return;
        }
        this.popServer = this.accountServers[this.nextAccountIndex];
        this.popUser = this.accountUsers[this.nextAccountIndex];
        this.popPassword = this.accountPasswords[this.nextAccountIndex];
        MailSender.state = 5;
        this.nextAccountIndex++;
        requestMessageList();
    }

    /**
     * Blink phase 0 draws the highlighted tab image clipped to the selected tab's span, phase 1
     * the plain image over all tabs, both at y 15.
     */
    public final void drawAccountsHighlight() {
        if (this.blinkPhase == 0) {
            this.canvasGraphics.clipRect(this.accountTabLeftEdges[this.accountCursor], 15,
                    this.accountTabRightEdges[this.accountCursor] - this.accountTabLeftEdges[this.accountCursor], 15);
            this.canvasGraphics.drawImage(this.accountTabOn, 0, 15, 0);
            this.canvasGraphics.clipRect(0, 0, this.canvasWidth, this.canvasHeight);
        }
        if (this.blinkPhase == 1) {
            this.canvasGraphics.drawImage(this.accountTabOff, 0, 15, 0);
        }
    }

    /**
     * Reply tab bar of the message view: replyChoice 0 starts a new message, 1 replies and 2
     * forwards.
     */
    public final void drawMailHighlight() {
        if (this.blinkPhase == 0) {
            this.canvasGraphics.clipRect(this.mailTabLeftEdges[this.replyChoice], 15,
                    this.mailTabRightEdges[this.replyChoice] - this.mailTabLeftEdges[this.replyChoice], 15);
            this.canvasGraphics.drawImage(this.mailTabOn, 0, 15, 0);
            this.canvasGraphics.clipRect(0, 0, this.canvasWidth, this.canvasHeight);
        }
        if (this.blinkPhase == 1) {
            this.canvasGraphics.drawImage(this.mailTabOff, 0, 15, 0);
            this.canvasGraphics.clipRect(0, 0, this.canvasWidth, this.canvasHeight);
        }
    }

    /**
     * Outbox tabs: subMenuIndex 0 edits the draft, 1 writes a new message and 2 deletes.
     */
    public final void drawOutboxHighlight() {
        if (this.blinkPhase == 0) {
            this.canvasGraphics.clipRect(this.outboxTabLeftEdges[this.subMenuIndex], 15,
                    this.outboxTabRightEdges[this.subMenuIndex] - this.outboxTabLeftEdges[this.subMenuIndex], 15);
            this.canvasGraphics.drawImage(this.outboxTabOn, 0, 15, 0);
            this.canvasGraphics.clipRect(0, 0, this.canvasWidth, this.canvasHeight);
        }
        if (this.blinkPhase == 1) {
            this.canvasGraphics.drawImage(this.outboxTabOff, 0, 15, 0);
            this.canvasGraphics.clipRect(0, 0, this.canvasWidth, this.canvasHeight);
        }
    }

    /**
     * Inbox tabs: inboxTabCursor 0 opens, 1 deletes and 2 saves the sender as a contact.
     */
    public final void drawInboxHighlight() {
        if (this.blinkPhase == 0) {
            this.canvasGraphics.clipRect(this.inboxTabLeftEdges[this.inboxTabCursor], 15,
                    this.inboxTabRightEdges[this.inboxTabCursor] - this.inboxTabLeftEdges[this.inboxTabCursor], 15);
            this.canvasGraphics.drawImage(this.inboxTabOn, 0, 15, 0);
        }
        if (this.blinkPhase == 1) {
            this.canvasGraphics.drawImage(this.inboxTabOff, 0, 15, 0);
        }
        this.canvasGraphics.clipRect(0, 0, this.canvasWidth, this.canvasHeight);
    }

    /**
     * Draws a 3-px bar at the right edge with a 10-px thumb whose y is the page's start offset
     * scaled to the bar height. Example: height 161, topOffset 0 and start 500 of 2000 give 160 *
     * 500 / 2000 = 40.
     */
    public final void drawScrollBar(int total, int start, int end) {
        int thumbY = (this.canvasHeight - 1 - this.topOffset) * start / total;
        this.canvasGraphics.setColor(200, 200, 200);
        this.canvasGraphics.fillRect(this.canvasWidth - 3, 1 + this.topOffset, 3, this.canvasHeight - 1 - this.topOffset);
        this.canvasGraphics.setColor(0, 0, 255);
        this.canvasGraphics.fillRect(this.canvasWidth - 3, 1 + thumbY + this.topOffset, 3, 10);
    }

    /**
     * Shows the settings form filled from the current values; screenState 6 makes an ITEM-type
     * command save it.
     */
    public final void showSettingsForm() {
        this.screenState = 6;
        Form form = new Form("Setting");
        this.maxSizeField = new TextField("MAIL MAX SIZE", "", 5, TextField.NUMERIC);
        this.fromField = new TextField("From address", "", 35, TextField.EMAILADDR);
        this.signatureField = new TextField("Signature", "", 50, TextField.ANY);
        this.fontSizeField = new TextField("Font size(1-3)", "", 1, TextField.NUMERIC);
        form.append(this.maxSizeField);
        form.append(this.fromField);
        form.append(this.signatureField);
        form.append(this.fontSizeField);
        this.maxSizeField.setString("" + this.maxMailSize);
        this.fromField.setString(this.fromAddress);
        this.signatureField.setString(this.signature);
        this.fontSizeField.setString("" + this.fontSize);
        form.addCommand(this.commandSet.backCommand);
        form.addCommand(this.commandSet.confirmCommand);
        form.setCommandListener(this);
        Main.display.setCurrent(form);
    }

    /**
     * Fills blanks (size 1000, font 1) and clamps the font size to 1..3, then stores the four
     * values in "_set" in the order loadSettings reads them and applies them here.
     */
    public final void saveSettings() {
        if (this.maxSizeField.getString().equals("")) {
            this.maxSizeField.setString("1000");
        }
        if (this.fontSizeField.getString().equals("")) {
            this.fontSizeField.setString("1");
        }
        if (Integer.parseInt(this.fontSizeField.getString()) > 3) {
            this.fontSizeField.setString("3");
        }
        if (Integer.parseInt(this.fontSizeField.getString()) < 1) {
            this.fontSizeField.setString("1");
        }
        saveRecordArray("_set", new String[]{this.maxSizeField.getString(), this.fromField.getString(),
                this.signatureField.getString(), this.fontSizeField.getString()});
        this.maxMailSize = Integer.parseInt(this.maxSizeField.getString());
        this.fromAddress = this.fromField.getString();
        this.signature = this.signatureField.getString();
        this.fontSize = Integer.parseInt(this.fontSizeField.getString());
    }

    /**
     * Reads "_set" field by field: the first string as the size limit, then the from address,
     * signature and font size by reading 2, 3 and 4 strings and taking the last. A missing store
     * or field gives the defaults: size 1000, empty signature, font 1 and the built-in from
     * address.
     */
    public final void loadSettings() {
        try {
            this.maxMailSize = Integer.parseInt(readRecordText("_set").toString());
        } catch (Exception e) {
            this.maxMailSize = 1000;
        }
        if (this.trialMode) {
            this.maxMailSize = 700;
        }
        try {
            this.fromAddress = readRecordArray("_set", 2)[1];
        } catch (Exception e) {
            this.fromAddress = "info@mailhost.example";
        }
        try {
            this.signature = readRecordArray("_set", 3)[2];
        } catch (Exception e) {
            this.signature = "";
        }
        if (this.signature == null) {
            this.signature = "";
        }
        if (this.fromAddress == null) {
            this.fromAddress = "info@mailhost.example";
        }
        try {
            this.fontSize = Integer.parseInt(readRecordArray("_set", 4)[3]);
            return;
        } catch (Exception e) {
            this.fontSize = 1;
            return;
        }
    }

    /**
     * Draws the caret as a block as wide as the character under it, inverted in phase 0 and plain
     * in phase 1; at the line end it is 1 px wide. When the caret has moved, the cell it left is
     * repainted with lastChar in normal colours and the last* fields take the new cell.
     */
    public final void drawCaret() {
        if (this.caretIndex < this.lineBuffer[this.lineIndex].length()) {
            this.charWidth = this.currentFont.stringWidth(this.lineBuffer[this.lineIndex].substring(this.caretIndex, this.caretIndex + 1));
            this.currentChar = this.lineBuffer[this.lineIndex].substring(this.caretIndex, this.caretIndex + 1);
        } else {
            this.charWidth = 1;
            this.currentChar = "";
        }
        if (this.blinkPhase == 0) {
            this.canvasGraphics.setColor(0, 0, 0);
            this.canvasGraphics.fillRect(this.caretX + this.textPadX, this.caretY + this.textPadY, this.charWidth, this.currentFont.getHeight());
            this.canvasGraphics.setColor(255, 255, 255);
            this.canvasGraphics.drawString(this.currentChar, this.caretX + this.textPadX + 1, this.caretY + this.textPadY, this.anchorFlags);
        }
        if (this.blinkPhase == 1) {
            this.canvasGraphics.setColor(255, 255, 255);
            this.canvasGraphics.fillRect(this.caretX + this.textPadX, this.caretY + this.textPadY, this.charWidth, this.currentFont.getHeight());
            this.canvasGraphics.setColor(0, 0, 0);
            this.canvasGraphics.drawString(this.currentChar, this.caretX + this.textPadX + 1, this.caretY + this.textPadY, this.anchorFlags);
        }
        // restore the character under the previous caret position
        if (this.lastCaretX != this.caretX && this.lastCaretY != this.caretY) {
            this.canvasGraphics.setColor(255, 255, 255);
            this.canvasGraphics.fillRect(this.lastCaretX + this.textPadX, this.lastCaretY + this.textPadY, this.lastCharWidth, this.currentFont.getHeight());
            this.canvasGraphics.setColor(0, 0, 0);
            this.canvasGraphics.drawString(this.lastChar, this.lastCaretX + this.textPadX + 1, this.lastCaretY + this.textPadY, this.anchorFlags);
            this.lastChar = this.currentChar;
            this.lastCharWidth = this.charWidth;
            this.lastCaretX = this.caretX;
            this.lastCaretY = this.caretY;
        }
        if (this.lastCaretX != this.caretX) {
            this.canvasGraphics.setColor(255, 255, 255);
            this.canvasGraphics.fillRect(this.lastCaretX + this.textPadX, this.lastCaretY + this.textPadY, this.lastCharWidth, this.currentFont.getHeight());
            this.canvasGraphics.setColor(0, 0, 0);
            this.canvasGraphics.drawString(this.lastChar, this.lastCaretX + this.textPadX + 1, this.lastCaretY + this.textPadY, this.anchorFlags);
            this.lastChar = this.currentChar;
            this.lastCharWidth = this.charWidth;
            this.lastCaretX = this.caretX;
        }
        if (this.lastCaretY != this.caretY) {
            this.canvasGraphics.setColor(255, 255, 255);
            this.canvasGraphics.fillRect(this.lastCaretX + this.textPadX, this.lastCaretY + this.textPadY, this.lastCharWidth, this.currentFont.getHeight());
            this.canvasGraphics.setColor(0, 0, 0);
            this.canvasGraphics.drawString(this.lastChar, this.lastCaretX + this.textPadX + 1, this.lastCaretY + this.textPadY, this.anchorFlags);
            this.lastChar = this.currentChar;
            this.lastCharWidth = this.charWidth;
            this.lastCaretY = this.caretY;
        }
    }

    /**
     * Steps lineIndex back past null lines to the last filled line, clamps caretIndex to that line
     * and sets the caret cell: x is the width of the text before the caret minus 1, y the row
     * times lineHeight. Example: "abc" with 5-px characters and caretIndex 2 gives x 9. After
     * stepping back, last* are set to the new cell so no stale cell is repainted.
     */
    public final void updateCaretPosition() {
        int stepped = 0;
        while (this.lineBuffer[this.lineIndex] == null) {
            this.lineIndex--;
            stepped = 1;
        }
        if (this.caretIndex > this.lineBuffer[this.lineIndex].length()) {
            this.caretIndex = this.lineBuffer[this.lineIndex].length();
        }
        this.caretX = this.currentFont.stringWidth(this.lineBuffer[this.lineIndex].substring(0, this.caretIndex)) - 1;
        this.caretY = this.lineIndex * this.lineHeight;
        if (stepped == 1) {
            this.lastCaretX = this.caretX;
            this.lastCaretY = this.caretY;
        }
    }

    /**
     * Clears the screen and draws each editor line from lineBuffer, one lineHeight apart.
     */
    public final void drawComposeText() {
        this.lineYOffset = 0;
        this.loopIndex = 0;
        this.canvasGraphics.setColor(255, 255, 255);
        this.canvasGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        this.canvasGraphics.setColor(0, 0, 0);
        this.canvasGraphics.drawRect(3, 3, this.canvasWidth - 4, this.canvasHeight - 4);
        while (this.lineBuffer[this.loopIndex] != null) {
            this.canvasGraphics.drawString(this.lineBuffer[this.loopIndex], this.textPadX, this.lineYOffset + this.textPadY, this.anchorFlags);
            this.lineYOffset += this.lineHeight;
            this.loopIndex++;
        }
    }

    /**
     * Opens the current line in a full-screen TextBox of up to 255 characters; its length is kept
     * so the caret can be shifted after Insert.
     */
    public final void openTextEditor() {
        this.composeBox = new TextBox("input text", this.lineBuffer[this.lineIndex], 255, TextField.ANY);
        this.composeBox.insert("", this.caretIndex);
        this.textLengthAtEdit = this.lineBuffer[this.lineIndex].length();
        this.composeBox.addCommand(this.commandSet.insertCommand);
        this.composeBox.addCommand(this.commandSet.backCommand);
        this.composeBox.setCommandListener(this);
        Main.display.setCurrent(this.composeBox);
    }

    /**
     * Wraps the current editor page like drawMailBody but with a 5-px margin, filling lineBuffer
     * as it draws. ▲ and ▼ markers are removed from mailBuffer itself. A \r or \n becomes a ° at
     * the start of the next line, so after rebuildMailBuffer the page holds ° where the break was.
     * The next page's start offset is stored when text is left over.
     */
    public final void relayoutLines() {
        this.canvasGraphics.setColor(255, 255, 255);
        this.canvasGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        this.canvasGraphics.setColor(0, 0, 0);
        this.canvasGraphics.drawRect(3, 3, this.canvasWidth - 4, this.canvasHeight - 4);
        this.lineYOffset = 0;
        this.lineText = "";
        this.rowIndex = 0;
        this.loopIndex = this.lineOffsets[this.pageNumber];
        while (this.loopIndex < mailBuffer.length()) {
            if (mailBuffer.charAt(this.loopIndex) == '\u25b2') {
                mailBuffer.deleteCharAt(this.loopIndex);
            }
            if (mailBuffer.charAt(this.loopIndex) == '\u25bc') {
                mailBuffer.deleteCharAt(this.loopIndex);
            }
            if (mailBuffer.charAt(this.loopIndex) != '\n' && mailBuffer.charAt(this.loopIndex) != '\r') {
                this.tokenChar = "" + mailBuffer.charAt(this.loopIndex);
            }
            if (mailBuffer.charAt(this.loopIndex) == '\r' || mailBuffer.charAt(this.loopIndex) == '\n') {
                this.tokenChar = "\u00b0";
            }
            if (this.currentFont.stringWidth(this.lineText + this.tokenChar) + 5 <= this.canvasWidth
                    && !this.tokenChar.equals("\u00b0")) {
                this.lineText = this.lineText + this.tokenChar;
            } else {
                this.lineBuffer[this.rowIndex] = this.lineText;
                this.canvasGraphics.drawString(this.lineText, 5, this.lineYOffset + this.textPadY, this.anchorFlags);
                this.lineText = this.tokenChar;
                this.lineYOffset += this.lineHeight;
                if ((this.rowIndex + 1) * this.lineHeight + this.lineHeight + this.textPadY > this.canvasHeight) {
                    this.lineText = "";
                    if (this.loopIndex < mailBuffer.length()) {
                        this.lineOffsets[this.pageNumber + 1] = this.loopIndex;
                    }
                    break;
                }
                this.rowIndex++;
            }
            this.loopIndex++;
        }
        if (this.lineText != "") {
            this.canvasGraphics.drawString(this.lineText, 5, this.lineYOffset + this.textPadY, this.anchorFlags);
            this.lineBuffer[this.rowIndex] = this.lineText;
        }
        // With lineIndex 0 the caret line moves to the last row laid out; any other value is reset
        // to 0.
        if (this.lineIndex == 0) {
            this.lineIndex = this.rowIndex;
            return;
        }
        this.lineIndex = 0;
    }

    /**
     * Reads all five fields of the message's store into the arrays at index.
     */
    public final void loadMessageRecord(int index) {
        String[] fields = readRecordArray(this.messageIds[index], 5);
        this.messageSenders[index] = fields[0];
        this.messageSizes[index] = fields[1];
        this.messageFlags[index] = fields[2];
        this.messageTopics[index] = fields[3];
        this.messageBodies[index] = fields[4];
    }

    public final int caretOffset() {
        int offset = 0;
        this.loopIndex = 0;
        while (this.loopIndex < this.lineIndex) {
            offset += this.lineBuffer[this.loopIndex].length();
            this.loopIndex++;
        }
        return offset + this.caretIndex;
    }

    public final void restoreCaret(int offset) {
        this.needsCaretRestore = false;
        int consumed = 0;
        this.loopIndex = 0;
        while (this.loopIndex < this.lineBuffer.length) {
            if (this.lineBuffer[this.loopIndex] == null) {
                this.lineIndex = this.loopIndex - 1;
                this.caretIndex = this.lineBuffer[this.loopIndex - 1].length();
                return;
            }
            if (consumed + this.lineBuffer[this.loopIndex].length() >= offset) {
                this.caretIndex = offset - consumed;
                this.lineIndex = this.loopIndex;
                return;
            }
            consumed += this.lineBuffer[this.loopIndex].length();
            this.loopIndex++;
        }
    }

    /**
     * Writes the edited page back: the text from this page's start to the next page's start, or to
     * the end when none is known, is replaced by the joined lineBuffer lines. Example: a page
     * spanning 300..600 with lines totalling 310 characters grows mailBuffer by 10.
     */
    public final void rebuildMailBuffer() {
        String text = "";
        this.loopIndex = 0;
        int end;
        if (this.lineOffsets[this.pageNumber + 1] == 0) {
            end = mailBuffer.length();
        } else {
            end = this.lineOffsets[this.pageNumber + 1];
        }
        // replace the current page with the edited lines
        mailBuffer.delete(this.lineOffsets[this.pageNumber], end);
        while (this.lineBuffer[this.loopIndex] != null) {
            text = text + this.lineBuffer[this.loopIndex];
            this.loopIndex++;
        }
        mailBuffer.insert(this.lineOffsets[this.pageNumber], text);
    }

    /**
     * Nulls the lines up to the first null, which empties the page for the next layout.
     */
    public final void clearLineBuffer() {
        this.loopIndex = 0;
        while (this.lineBuffer[this.loopIndex] != null) {
            this.lineBuffer[this.loopIndex] = null;
            this.loopIndex++;
        }
    }

    /**
     * Sends the current message: the page is written back, the body is joined to the signature
     * after two line-break pairs, and the worker gets recipient, subject and from address. An
     * empty or null from address is replaced with the built-in default. State 16 shows Sending.
     */
    public final void sendMail() {
        pendingContent = "";
        rebuildMailBuffer();
        MailSender.destination = this.toAddress;
        MailSender.content = mailBuffer.toString() + "\n\r\n\r" + this.signature;
        MailSender.header = this.subject;
        if (this.fromAddress == null) {
            this.fromAddress = "info@mailhost.example";
        }
        if (this.fromAddress.equals("")) {
            this.fromAddress = "info@mailhost.example";
        }
        MailSender.account = this.fromAddress;
        MailSender.secret = "4";
        MailSender.versionKey = clientKey;
        MailSender.installId = sessionId;
        MailSender.state = 16;
        this.needsCaretSync = true;
        this.mailWorker.launch();
    }

    /**
     * Compose form for recipient and subject; a subject over 150 characters is cut to 149 so it
     * fits the 150-character field. Its edit command opens the editor.
     */
    public final void showComposeForm() {
        this.screenState = 12;
        Form form = new Form("Send mail");
        this.recipientField = new TextField("Send to:", this.toAddress, 50, TextField.EMAILADDR);
        if (this.subject.length() > 150) {
            this.subject = this.subject.substring(0, 149);
        }
        this.subjectField = new TextField("Subject:", this.subject, 150, TextField.ANY);
        form.append(this.recipientField);
        form.append(this.subjectField);
        form.addCommand(this.commandSet.editCommand);
        form.addCommand(this.commandSet.addressBookCommand);
        form.addCommand(this.commandSet.backCommand);
        form.setCommandListener(this);
        Main.display.setCurrent(form);
    }

    /**
     * Enters the editor: a fresh lineOffsets makes page 0 start at 0 with no later pages known,
     * lineBuffer[0] gets three spaces so the caret has a line, and mailBuffer is emptied unless a
     * forward is being written. Select and Back are swapped for the editor's send, save and close
     * commands, and paint wraps the text on its next pass.
     */
    public final void openComposeScreen() {
        this.lineOffsets = new int[30];
        if (this.lineBuffer[0] == null) {
            this.lineBuffer[0] = "   ";
        }
        if (!this.replyQuoting) {
            mailBuffer.delete(0, mailBuffer.length());
        }
        this.replyQuoting = false;
        removeCommand(this.commandSet.selectCommand);
        removeCommand(this.commandSet.backCommand);
        addCommand(this.commandSet.sendAltCommand);
        addCommand(this.commandSet.saveOutboxCommand);
        addCommand(this.commandSet.saveExitCommand);
        addCommand(this.commandSet.closeCommand);
        this.screenState = 4;
        Main.display.setCurrent(Main.mailScreen);
        this.needsLineRelayout = true;
    }

    // builds "HH-MM-SS D.M.YYYY"
    public final String currentTimestamp() {
        // Hours, minutes and seconds are padded to two digits while day and month are not; 9:05:07
        // gives "09-05-07" at the front.
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        String second = String.valueOf(calendar.get(Calendar.SECOND));
        if (second.length() == 1) {
            second = "0" + second;
        }
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        return hour + "-" + minute + "-" + second + " " + day + "." + month + "." + year;
    }

    /**
     * Draws composeBuffer in the message-view style; a \r ends a line without a mark. Only one
     * screen is drawn and no page offsets are stored.
     */
    public final void drawComposePreview() {
        this.canvasGraphics.setColor(249, 249, 255);
        this.canvasGraphics.fillRect(0, 1 + this.topOffset, this.canvasWidth, this.canvasHeight - 1 - this.topOffset);
        this.canvasGraphics.setColor(0, 0, 0);
        this.lineYOffset = 0;
        this.lineText = "";
        this.rowIndex = 0;
        this.loopIndex = 0;
        while (this.loopIndex < composeBuffer.length()) {
            if (composeBuffer.charAt(this.loopIndex) == '\u25b2') {
                this.canvasGraphics.setColor(0, 0, 255);
                this.loopIndex++;
            }
            if (composeBuffer.charAt(this.loopIndex) == '\u25bc') {
                this.canvasGraphics.setColor(0, 0, 0);
                this.loopIndex++;
            }
            if (composeBuffer.charAt(this.loopIndex) != '\r') {
                this.tokenChar = "" + composeBuffer.charAt(this.loopIndex);
            }
            if (this.currentFont.stringWidth(this.lineText + this.tokenChar) + 6 <= this.canvasWidth
                    && composeBuffer.charAt(this.loopIndex) != '\r') {
                this.lineText = this.lineText + this.tokenChar;
            } else {
                if (composeBuffer.charAt(this.loopIndex) == '\r') {
                    this.tokenChar = "";
                }
                this.canvasGraphics.drawString(this.lineText, 3, this.lineYOffset + 1 + this.topOffset, this.anchorFlags);
                this.lineText = this.tokenChar;
                this.lineYOffset += this.lineHeight;
                if ((this.rowIndex + 1) * this.lineHeight + this.lineHeight + this.topOffset > this.canvasHeight) {
                    this.lineText = "";
                    break;
                }
            }
            this.loopIndex++;
        }
        if (this.lineText != "") {
            this.canvasGraphics.drawString(this.lineText, 3, this.lineYOffset + 1 + this.topOffset, this.anchorFlags);
        }
        this.canvasGraphics.drawRect(2, this.topOffset, this.canvasWidth - 4, this.canvasHeight - 1 - this.topOffset);
    }

    /**
     * One step of an outbox run: reloads the outbox and sends its first draft, whose store is
     * deleted when the send finishes, so the next call sees the following one. With none left it
     * shows Messages send or No messages, depending on whether this run sent anything, and ends
     * the run.
     */
    public final void sendNextMessage() {
        mailBuffer.delete(0, mailBuffer.length());
        resetMessageArrays();
        loadMessageHeaders(3, 2);
        if (this.messageIds[0] == null) {
            if (this.messageSent) {
                drawStatusBox(" Messages send", "", 1);
            } else {
                drawStatusBox(" No messages", "", 1);
            }
            MailSender.state = 0;
            this.outboxDone = true;
            return;
        }
        this.messageSent = true;
        // outbox records hold recipient, subject and body in the first three fields
        this.toAddress = this.messageSenders[0];
        this.subject = this.messageSizes[0];
        clearLineBuffer();
        mailBuffer.append(this.messageFlags[0]);
        relayoutLines();
        this.outboxRecord = this.messageIds[0];
        sendMail();
    }

    /**
     * Rebuilds the address book from the "_b" stores, sorted by name ignoring case and shown
     * without the prefix, with all its commands. The index from the last search is preselected
     * unless it is 0.
     */
    public final void showAddressBook() {
        String[] stores = listStores();
        this.screenState = 10;
        this.addressBook = new List("Adr.Book", List.IMPLICIT);
        String[] names = sortNames(filterAddressStores(stores));
        this.addressBook.addCommand(this.commandSet.sendMailCommand);
        this.addressBook.addCommand(this.commandSet.viewCommand);
        this.addressBook.addCommand(this.commandSet.findNameCommand);
        this.addressBook.addCommand(this.commandSet.editEntryCommand);
        this.addressBook.addCommand(this.commandSet.addNameCommand);
        this.addressBook.addCommand(this.commandSet.deleteCommand);
        this.addressBook.addCommand(this.commandSet.backCommand);
        for (int i = 0; i < names.length; i++) {
            if (names[i].substring(0, 2).equals("_b")) {
                this.addressBook.append(names[i].substring(2), null);
            }
        }
        this.addressBook.setCommandListener(this);
        Main.display.setCurrent(this.addressBook);
        if (this.addressIndex != 0) {
            this.addressBook.setSelectedIndex(this.addressIndex, true);
        }
    }

    /**
     * Shows the address form with the prefill values, then clears them so the next form starts
     * empty.
     */
    public final void showNewAddressForm() {
        Form form = new Form("New Address");
        this.addressField = new TextField("Adress:", this.prefillAddress, 35, TextField.EMAILADDR);
        this.contactNameField = new TextField("Name:", this.prefillName, 35, TextField.EMAILADDR);
        form.append(this.addressField);
        form.append(this.contactNameField);
        form.addCommand(this.commandSet.saveCommand);
        form.addCommand(this.commandSet.backCommand);
        form.setCommandListener(this);
        Main.display.setCurrent(form);
        this.prefillAddress = "";
        this.prefillName = "";
    }

    // places each name at the count of names that sort before it, ignoring case (of equal ones, the earlier first)
    public final String[] sortNames(String[] names) {
        // Example: "bob", "Al", "al" become "Al", "al", "bob": two names sort before "bob", none
        // before "Al", and "al" equals the earlier "Al". Each name is compared with all others, so
        // sorting takes O(n²) comparisons.
        this.rowIndex = 0;
        this.tokenBuffer = "";
        String[] sorted = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            this.tokenBuffer = names[i];
            for (int j = 0; j < names.length; j++) {
                if (names[i].toLowerCase().compareTo(names[j].toLowerCase()) > 0
                        || (names[i].toLowerCase().equals(names[j].toLowerCase()) && j < i)) {
                    this.rowIndex++;
                }
            }
            sorted[this.rowIndex] = names[i];
            this.rowIndex = 0;
        }
        return sorted;
    }

    /**
     * Keeps the names starting with "_b", in order, in an array of exactly that size.
     */
    public final String[] filterAddressStores(String[] stores) {
        this.rowIndex = 0;
        String[] matches = new String[stores.length];
        for (int i = 0; i < stores.length; i++) {
            if (stores[i].substring(0, 2).equals("_b")) {
                matches[this.rowIndex] = stores[i];
                this.rowIndex++;
            }
        }
        String[] result = new String[this.rowIndex];
        for (int i = 0; i < this.rowIndex; i++) {
            result[i] = matches[i];
        }
        return result;
    }

    /**
     * Selects the first contact whose name starts with prefix, ignoring case, and returns its
     * index; an empty prefix matches the first entry, and no match returns 0.
     */
    public final int findAddressIndex(String prefix) {
        for (int i = 0; i < this.addressBook.size(); i++) {
            if (this.addressBook.getString(i).toLowerCase().startsWith(prefix.toLowerCase())) {
                this.addressBook.setSelectedIndex(i, true);
                return i;
            }
        }
        return 0;
    }

    /**
     * Install id read or created by run() and passed to the worker as installId with each request.
     */
    public static String sessionId = "0";
    /**
     * Passed to the worker as versionKey with each request.
     */
    public static String clientKey = "600R";
    /**
     * Loop clock of run(): lastTick is the current time and lastRepaintTime the last blink flip,
     * or the loop start while the splash shows.
     */
    public long lastTick;
    public long lastRepaintTime;
}
