/*
 * Stands in for the Eclipse workbench, which is not rebuilt here: it reads the plug-in's
 * plugin.xml, shows one button per command that runs the handler class registered for it, and
 * shows an IocItemControl as a workbench view would. Nothing more of the workbench is done.
 */
package evnevia.example;

import heps.epics.plcparser.css.IocItemControl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Pressing a button creates the handler class the first time, so a wrong class name shows up only
 * as an error box at that moment.
 */
public class PluginHostExample {

	/** One handler instance per command, created on first use as the workbench does */
	private static final Map<String, IHandler> handlers = new HashMap<>();

	public static void main(String[] args) throws Exception {
		Document plugin;
		try (InputStream in = PluginHostExample.class.getResourceAsStream("/plugin.xml")) {
			plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}

		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("evnevia plug-in host");
		shell.setLayout(new GridLayout(1, false));
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new RowLayout());

		// Commands declare id and name; the menu entries refer to them by commandId
		NodeList commands = plugin.getElementsByTagName("command");
		for (int i = 0; i < commands.getLength(); i++) {
			Element command = (Element) commands.item(i);
			// Menu entries also use the tag "command" but carry only a commandId, so they are
			// skipped here.
			if (!command.hasAttribute("id")) {
				continue;
			}
			String commandId = command.getAttribute("id");
			String handlerClass = attributeFor(plugin, "handler", commandId, "class");
			// The icon comes from the menu entry that points at the command, not from the
			// command's own declaration.
			String icon = attributeFor(plugin, "command", commandId, "icon");

			Button button = new Button(buttons, SWT.PUSH);
			button.setText(command.getAttribute("name"));
			if (icon != null) {
				// The icon path is relative to the plug-in root, so it is looked up from the root
				// of the classpath.
				try (InputStream in = PluginHostExample.class.getResourceAsStream("/" + icon)) {
					button.setImage(new Image(display, in));
				}
			}
			button.addListener(SWT.Selection, e -> execute(shell, commandId, handlerClass));
		}

		IocItemControl control = new IocItemControl(shell, "example");
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		shell.setSize(1000, 700);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Closing the shell disposed the control, which saved the settings; end like the workbench
		display.dispose();
		// System.exit ends the JVM even while non-daemon threads, such as the AWT threads started
		// for the embedded control, are still running.
		System.exit(0);
	}

	/** Attribute of the element with the given tag that refers to the command by commandId */
	private static String attributeFor(Document plugin, String tag, String commandId, String attribute) {
		// Returns the first matching element, or null when none has both the commandId and the
		// attribute.
		NodeList elements = plugin.getElementsByTagName(tag);
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (commandId.equals(element.getAttribute("commandId")) && element.hasAttribute(attribute)) {
				return element.getAttribute(attribute);
			}
		}
		return null;
	}

	/** Creates the command's handler by its class name and executes it */
	private static void execute(Shell shell, String commandId, String handlerClass) {
		try {
			// Failed creations are not stored, so the next click tries again.
			IHandler handler = handlers.get(commandId);
			if (handler == null) {
				// Needs a no-argument constructor that can be called from here. A command with no
				// handler element passes null, and Class.forName then throws.
				handler = (IHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
				handlers.put(commandId, handler);
			}
			// The event carries no parameters and no context.
			handler.execute(new ExecutionEvent());
		} catch (Exception | LinkageError ex) {
			// Linkage errors are not Exceptions. Catching both keeps a broken handler from
			// stopping the event loop.
			ex.printStackTrace();
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(handlerClass + ": " + ex);
			box.open();
		}
	}
}
