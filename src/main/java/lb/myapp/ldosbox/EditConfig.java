package lb.myapp.ldosbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Shows either a config editor or a read-only help text, chosen by the "viewType" extra from the
 * launching intent.
 */
public class EditConfig extends Activity {

	/**
	 * File path used by every read and save. It is set from the intent before any file access.
	 */
	private String configPath;

	/*
	 * Used to show error popup dialogs
	 * @param msg Error string to display in the dialog
	 */
	private void showError(String msg)
	{
		// The OK button finishes the activity, so any error shown here also closes the editor or
		// help view.
		new AlertDialog.Builder(this)
		.setTitle(R.string.app_name)
		.setIcon(R.drawable.iconsmall)
		.setMessage(msg)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked OK so close the activity */
				finish();
			}
		})
		.show();
	}
	
	/*
	 * Shows the config editor window
	 */
	private void showConfigEditor()
	{
		setContentView(R.layout.edit_config);
		setTitle(getTitle() + " - Current Config.");

		//Get config path
		Intent intent = getIntent();
		configPath = intent.getStringExtra("cfgFilePath");

		//Set file path TextView widget text
		TextView cfgFilePathTxtView = findViewById(R.id.editCfgFileName);
		cfgFilePathTxtView.setText(configPath);

		//Set save button action
		Button saveBtn = findViewById(R.id.editCfgSave);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveConfigFile();
			}
		});
		
		try
		{
			File f = new File(configPath);
			// A missing config file is created empty first, so the read below returns an empty
			// string instead of failing, and the editor opens blank.
			if (f.exists() == false) f.createNewFile();
			String cfgContent = readConfigFile();
			if (cfgContent != null)
			{
				EditText cfgContentEdit = findViewById(R.id.editCfgContent);
				cfgContentEdit.setText(cfgContent);
				// Scroll back to the start so the file is shown from its first line.
				cfgContentEdit.bringPointIntoView(0);
			}
		}catch(IOException e)
		{
			showError(e.getMessage());
		}
	}
	
	/*
	 * Shows the config help window
	 */
	private void showHelpViewer()
	{
		setContentView(R.layout.help_config);
		setTitle(getTitle() + " - Config. Help");

		//Get help file path
		Intent intent = getIntent();
		// The help text is loaded through readConfigFile, so its path also goes into configPath.
		configPath = intent.getStringExtra("helpCfgFilePath");
		
		try
		{
			String cfgContent = readConfigFile();
			if (cfgContent != null)
			{
				TextView cfgContentText = findViewById(R.id.helpCfgContent);
				cfgContentText.setText(cfgContent);
				cfgContentText.bringPointIntoView(0);
			}
		}catch(IOException e)
		{
			showError(e.getMessage());
		}		
	}

	/*
	 * Saves config file from GUI to disk
	 */
	private void saveConfigFile()
	{
		FileWriter output = null;
		try
		{
			//Get config edit text content
			EditText cfgContentEdit = findViewById(R.id.editCfgContent);
			String cfgContent = cfgContentEdit.getText().toString();

			File cfgFile = new File(configPath);
			// FileWriter truncates the file, so the edited text replaces the old contents
			// completely.
			output = new FileWriter(cfgFile);

			output.write(cfgContent);
			// Closed before the message, so a failed flush (a full storage) is shown as an error.
			output.close();
			Toast.makeText(getApplicationContext(), "File Saved", Toast.LENGTH_SHORT).show();
		} catch(IOException e)
		{
			showError(e.getMessage());
		}finally
		{
			// Only reached by a second close or after an error already reported, so it is ignored.
			if(output != null)
				try{output.close();}catch(Exception e){}
		}
	}
	
	/*
	 * Reads config to a string from disk
	 * Throws IOException in case of an Exception
	 */
	String readConfigFile() throws IOException
	{
		FileReader input = null;
		try
		{
			File cfgFile = new File(configPath);
			input = new FileReader(cfgFile);
			
			char[] buffer = new char[1024];
			StringBuffer data = new StringBuffer();
			int numRead;
			do
			{
				numRead = input.read(buffer, 0, buffer.length);
				// A return of -1 marks end of file. Only the chars actually read are appended.
				if(numRead != -1)
					data.append(buffer, 0, numRead);
			}while(numRead != -1);

			return data.toString();
		}finally
		{
			if(input != null)
				try{input.close();}catch(Exception e){}
		}
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		//Get view type from Intent extra data from the launching activity
		Intent intent = getIntent();
		// Only "config" and "help" set a content view. Any other value leaves the activity empty.
		String viewType = intent.getStringExtra("viewType");
		
		//Show the appropriate view
		if(viewType.equals("config"))
			showConfigEditor();
		else if(viewType.equals("help"))
			showHelpViewer();
	}

}
