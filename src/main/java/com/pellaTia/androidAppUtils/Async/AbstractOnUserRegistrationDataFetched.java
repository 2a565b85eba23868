/*
 * Interprets the reply file of a registration or reset request. The file's first line, together
 * with taskType, picks continueAfterPositiveResult, one of the existingUserWithSameEmail or
 * userAndPassNotExist hooks, or a themed alert dialog. A first line of "0" and any other content
 * map the same task types to different ids, so each branch has its own table. Unknown task types
 * and a null file lead to no action, and read errors are only printed.
 */
package com.pellaTia.androidAppUtils.Async;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;

public abstract class AbstractOnUserRegistrationDataFetched extends
		AbstractOnDataFetched<File>
{
	protected final Context context;
	protected final String taskType;

	public AbstractOnUserRegistrationDataFetched(Context context,
			String taskType)
	{
		this.context=context;
		this.taskType=taskType;
	}
	public AbstractOnUserRegistrationDataFetched(Context context,
			boolean registrazione)
	{
		this.context=context;
		// true selects the registration flow and false the password reset flow, using
		// AsyncUserRegistrationTask's constants; the switches below compare literal strings, so
		// those constants must hold the same text.
		this.taskType=registrazione?AsyncUserRegistrationTask.REGISTRATION:AsyncUserRegistrationTask.RESET_PASSWORD;
	}
	@Override
	public void setDataInPageWithResult(File result)
	{
		if (result != null)
		{
			try
			{
				// Only an exact "0" takes the first branch; a line such as " 0" or "00" goes to
				// the else branch.
				String ris = StringUtils.readFirstLineFromFile(result);
				if (("0").equals(ris))
				{
					int id;
					// Maps the task type to an id used only within this branch; a null taskType
					// makes the String switch throw, which the catch below prints.
					switch (taskType)
					{
						case "REGISTRATION":
							id = 0;
							break;
						case "RESET_USERNAME":
							id = 1;
							break;
						case "RESET_PASSWORD":
							id = 2;
							break;
						case "CHECK_USER_PASS_EXIST":
							id = 3;
							break;
						default:
							id = -1;
					}
					// With "0": registration and username reset continue, the credentials check
					// reports that they don't exist, and password reset shows the
					// no-existing-email dialog.
					switch (id)
					{
						case 1:
						case 0:
							continueAfterPositiveResult();
							break;
						case 3:
							userAndPassNotExist();
							break;
						case 2:
							ContextThemeWrapper ctw = new ContextThemeWrapper(
									context,
									R.style.registration_dialog_theme);
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ctw);
							builder.setTitle(context
									.getString(R.string.no_existing_email_title));
							builder.setMessage(context
									.getString(R.string.no_existing_email_message));
							builder.setPositiveButton(
									context.getString(R.string.dialog_ok),
									new DialogInterface.OnClickListener()
									{
										// Do nothing but close the dialog
										public void onClick(
												DialogInterface dialog, int id)
										{
											dialog.cancel();
										}
									});
							AlertDialog dialog2 = builder.create();
							// The dialog closes only through its button, not by a touch outside
							// it.
							dialog2.setCanceledOnTouchOutside(false);
							AlertDialogUtils.show(context, dialog2);
							break;
					}
				}
				else
				{
					// Same task types, different ids: REGISTRATION keeps 0, but here 0 means the
					// existing-email dialog.
					int id;
					switch (taskType)
					{
						case "REGISTRATION":
							id = 0;
							break;
						case "RESET_PASSWORD":
							id = 1;
							break;
						case "RESET_USERNAME":
							id = 3;
							break;
						case "CHECK_USER_PASS_EXIST":
							id = 2;
							break;
						default:
							id = -1;
					}
					// Without "0": password reset and the credentials check continue, username
					// reset calls existingUserWithSameEmail, and registration asks the user
					// through a dialog.
					switch (id)
					{
						case 2:
						case 1:
							continueAfterPositiveResult();
							break;
						case 3:
							existingUserWithSameEmail();
							break;
						case 0:
							ContextThemeWrapper ctw = new ContextThemeWrapper(
									context,
									R.style.registration_dialog_theme);
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ctw);
							builder.setTitle(context
									.getString(R.string.existing_email_title));
							builder.setMessage(context
									.getString(R.string.existing_email_message));
							builder.setPositiveButton(
									context.getString(R.string.dialog_ok),
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog, int id)
										{
											// OK runs the existing-user hook; Cancel only closes
											// the dialog.
											existingUserWithSameEmail();
											dialog.cancel();
										}
									});
							builder.setNegativeButton(
									context.getString(R.string.annulla),
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog, int id)
										{
											dialog.cancel();
										}
									});
							AlertDialog dialog2 = builder.create();
							dialog2.setCanceledOnTouchOutside(false);
							AlertDialogUtils.show(context, dialog2);
							break;
					}
				}
			}
			catch (Exception e)
			{
				// Read and dialog failures are only printed, and the listener reports nothing
				// back.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called on the success path of every recognised task type.
	 */
	public abstract void continueAfterPositiveResult();

	/**
	 * Empty by default; called for a username reset whose reply isn't "0" and from the
	 * registration dialog's OK button.
	 */
	public void existingUserWithSameEmail()
	{

	}

	/**
	 * Empty by default; called when a credentials check replies "0".
	 */
	public void userAndPassNotExist()
	{

	}
}
