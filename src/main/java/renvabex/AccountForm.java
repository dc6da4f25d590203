/*
 * Builds a login form from the settings held in Common and writes the edited values back to them.
 * The constructor fills each field from Common, and saveInput copies every field back, so it must
 * run before Common is saved or used to connect. Mode 25 adds a phone-number field and takes its
 * title from the menu list; any other mode leaves that field off the screen.
 */
package renvabex;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AccountForm extends Form {
    private TextField accountField;
    private TextField passwordField;
    private TextField phoneField;
    private ChoiceGroup regionGroup;
    private ChoiceGroup proxyGroup;
    private ChoiceGroup rememberGroup;

    public AccountForm(byte mode) {
        super(null);
        if (mode == 25) setTitle(Common.mainMenuItems[4]);
        else setTitle(Common.loadText((byte) 7));
        // Initial values must fit each field's limit and constraint (8 characters, 10 digits, 11
        // digits), or the TextField constructor throws IllegalArgumentException.
        accountField = new TextField(Common.loadText((byte) 62), Common.accountName, 8, TextField.ANY);
        append(accountField);
        append("\n");
        passwordField = new TextField(Common.loadText((byte) 63), Common.password, 10, TextField.NUMERIC | TextField.PASSWORD);
        append(passwordField);
        append("\n");
        phoneField = new TextField("手机号", Common.phoneNumber, 11, TextField.NUMERIC);
        if (mode == 25) {
            append(phoneField);
            append("\n");
        }
        regionGroup = new ChoiceGroup(Common.loadText((byte) 67), Choice.EXCLUSIVE, Common.regionNames, null);
        regionGroup.setSelectedIndex(Common.regionIndex, true);
        append(regionGroup);
        proxyGroup = new ChoiceGroup("使用代理连线", Choice.MULTIPLE);
        proxyGroup.append(" ", null);
        proxyGroup.setSelectedFlags(new boolean[] {
            Common.useProxy
        });
        append(proxyGroup);
        rememberGroup = new ChoiceGroup(Common.loadText((byte) 61), Choice.MULTIPLE);
        rememberGroup.append(" ", null);
        rememberGroup.setSelectedFlags(new boolean[] {
            Common.rememberPassword
        });
        append(rememberGroup);
    }

    public final void saveInput() {
        Common.accountName = accountField.getString();
        Common.password = passwordField.getString();
        // Read even when the field was not appended; it then still holds the phoneNumber it was
        // created with.
        Common.phoneNumber = phoneField.getString();
        // One array serves both groups, since each holds a single option.
        boolean[] flags = new boolean[1];
        rememberGroup.getSelectedFlags(flags);
        Common.rememberPassword = flags[0];
        proxyGroup.getSelectedFlags(flags);
        Common.useProxy = flags[0];
        Common.regionIndex = (byte) regionGroup.getSelectedIndex();
    }
}
