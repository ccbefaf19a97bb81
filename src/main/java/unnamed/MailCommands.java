package unnamed;

import javax.microedition.lcdui.Command;

public final class MailCommands {
	public Command editCommand = new Command("Edit message",
                                           Command.OK, 1);
  public Command backCommand = new Command("Back", Command.BACK, 1);
  public Command selectCommand = new Command("Select", Command.SCREEN, 1);
  public Command saveCommand = new Command("Save", Command.SCREEN, 1);
  public Command deleteCommand = new Command("Delete", Command.SCREEN, 1);
  public Command insertCommand = new Command("Insert", Command.SCREEN, 1);
  public Command sendAltCommand = new Command("Send", Command.SCREEN, 1);
  public Command sendCommand = new Command("Send",
                                      Command.SCREEN, 1);
  public Command saveOutboxCommand = new Command("Save in outbox", Command.SCREEN, 1);
  public Command saveExitCommand = new Command("Save and exit",
                                                 Command.SCREEN, 1);
  public Command closeCommand = new Command("Close", Command.SCREEN, 1);
  public Command sendMailCommand = new Command("Send mail",
                                         Command.SCREEN, 1);
  public Command viewCommand = new Command("View", Command.SCREEN, 1);
  public Command findNameCommand = new Command("Find name",
                                             Command.SCREEN, 1);
  public Command addNameCommand = new Command("Add name",
                                            Command.SCREEN, 1);
  public Command findCommand = new Command("Find", Command.SCREEN, 1);
  public Command editEntryCommand = new Command("Edit", Command.SCREEN, 1);
  public Command addressBookCommand = new Command("Addr.book", Command.SCREEN, 1);
  public Command confirmCommand = new Command("SAVE", Command.ITEM, 1);
}
