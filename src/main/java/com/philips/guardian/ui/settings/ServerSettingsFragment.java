/*
 * Shows the saved server list in a RecyclerView and lets the user add, edit and remove entries
 * through dialogs. initView loads the list from preferences; each change goes through doAdd or
 * doRemove, which update mServerSet, pass it to the adapter and write it back with
 * PreferencesParser.putServerList, all under sServerSetLock. Entries are "host:port" strings, and
 * an empty port field takes the field's hint. The adapter reports taps through mListListener,
 * whose edit and delete callbacks open the edit or remove dialog for that position.
 */
package com.philips.guardian.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.philips.guardian.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class ServerSettingsFragment extends Fragment {

	private static String TAG = "SSF";
	/**
	 * Static, so one lock is shared by every instance of this fragment.
	 */
	private static final Object sServerSetLock = new Object();
	/**
	 * Despite its name this is a List; setData hands this same object to the adapter, so both see
	 * each change made here.
	 */
	private List<String> mServerSet = new ArrayList<>();
	private ServerSettingsListAdapter mServerListAdapter;
	private RecyclerView mServerList;
	private FloatingActionButton mFab;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_server_settings, container, false);
		initView(rootView);
		return rootView;
	}

	private void initView(View view) {
		synchronized(sServerSetLock) {
			// Replaces the initial empty list with the stored one, in the set's iteration order.
			mServerSet = PreferencesParser.getServerList(PreferenceManager.getDefaultSharedPreferences(getActivity()));
			LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
			mServerList = (RecyclerView) view.findViewById(R.id.server_settings_list);
			mServerList.setLayoutManager(layoutManager);
			mServerListAdapter = new ServerSettingsListAdapter(getActivity(), mListListener);
			mServerList.setAdapter(mServerListAdapter);
			mServerListAdapter.setData(mServerSet);
		}

		mFab = (FloatingActionButton) view.findViewById(R.id.server_settings_fab);
		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addServer();
			}
		});
	}

	private void addServer() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.server_settings_add_server);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialog_server_settings, null);
		alert.setView(dialogView);

		// The buttons get null listeners here and the positive one is rewired in onShow, so the
		// dialog stays open when validation fails instead of closing on any click.
		alert.setPositiveButton(getString(R.string.okay), null);
		alert.setNegativeButton(getString(R.string.cancel), null);

		final AlertDialog d = alert.create();
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						EditText serverAddress = (EditText) dialogView.findViewById(R.id.server_address);
						EditText serverPort = (EditText) dialogView.findViewById(R.id.server_port);

						if (validateInput(serverAddress, serverPort)) {
							doAdd(serverAddress, serverPort);
							// The dialog closes once input is valid even if doAdd rejected the
							// entry as a duplicate; in that case only a toast is shown.
							d.cancel();
						}
					}
				});
			}
		});

		d.show();
	}

	private void editServer(final int position) {
		synchronized(sServerSetLock) {
			String curServer = mServerSet.get(position);
			// Fields are prefilled only when the entry splits into exactly two parts, e.g.
			// "srv:4000" gives "srv" and "4000"; an entry with more colons opens with empty
			// fields.
			String[] serverParts = curServer.split(":");
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.edit_server);

			LayoutInflater inflater = getActivity().getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.dialog_server_settings, null);
			if (serverParts.length == 2) {
				((TextView) dialogView.findViewById(R.id.server_address)).setText(serverParts[0]);
				((TextView) dialogView.findViewById(R.id.server_port)).setText(serverParts[1]);
			}
			alert.setView(dialogView);

			alert.setPositiveButton(getString(R.string.okay), null);
			alert.setNegativeButton(getString(R.string.cancel), null);

			final AlertDialog d = alert.create();
			d.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							EditText serverAddress = (EditText) dialogView.findViewById(R.id.server_address);
							EditText serverPort = (EditText) dialogView.findViewById(R.id.server_port);

							if (validateInput(serverAddress, serverPort)) {
								// A match at the entry's own position is allowed, so saving an
								// unchanged entry does not count as a duplicate.
								int existing = mServerSet.indexOf(serverEntry(serverAddress, serverPort));
								if (existing != -1 && existing != position) {
									Toast.makeText(getActivity(), R.string.server_duplicate, Toast.LENGTH_SHORT).show();
									return;
								}
								// The old entry is removed before the new one is added, so the
								// edited server moves to the end of the list and preferences are
								// written twice.
								doRemove(position);
								doAdd(serverAddress, serverPort);
								d.cancel();
							}
						}
					});
				}
			});

			d.show();
		}
	}

	/**
	 * Returns true only when the address is non-empty and the address plus port parse as a URI
	 * that has both a host and a port; failures set an error on the address field.
	 */
	boolean validateInput(EditText serverAddressEditText, EditText serverPortEditText) {
		String serverAddress = serverAddressEditText.getText().toString();
		String serverPort = serverPortEditText.getText().toString();

		if (serverAddress.equals("")) {
			serverAddressEditText.setError(getString(R.string.incomplete_server_address));
		} else {
			serverAddressEditText.setError(null);
		}

		if (serverPort.equals("")) {
			// The hint stands in for an empty port, matching what serverEntry will store.
			serverPort = serverPortEditText.getHint().toString();
		}

		if (serverAddressEditText.getError() == null && serverPortEditText.getError() == null) {
			try {
				URI fullAddress = new URI("my://" + serverAddress + ":" + serverPort);
				if (fullAddress.getHost() == null || fullAddress.getPort() == -1) {
					throw new URISyntaxException(fullAddress.toString(), "Server address must have host and port");
				}
			} catch (URISyntaxException use) {
				serverAddressEditText.setError(getString(R.string.invalid_server_address));
				return false;

			} catch (NetworkOnMainThreadException ignore) {
				// ignored, the input counts as valid
			}

			return true;
		}

		return false;
	}

	private void removeServer(final int position) {
		synchronized(sServerSetLock) {
			// The entry text is read now only for the confirmation message; the removal itself
			// later uses the captured position.
			final String server = mServerSet.get(position);

			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.server_settings_remove);
			alert.setMessage(getString(R.string.server_settings_remove_server, server));
			alert.setPositiveButton(getString(R.string.server_settings_remove), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Removes by the position captured when the dialog opened.
					doRemove(position);
				}
			});
			alert.setNegativeButton(getString(R.string.cancel), null);
			alert.show();
		}
	}

	private void doRemove(int position) {
		synchronized(sServerSetLock) {
			// Removes by index, not by value.
			mServerSet.remove(position);

			// Refreshing the adapter before saving keeps the visible list in step with mServerSet.
			mServerListAdapter.setData(mServerSet);

			PreferencesParser.putServerList(PreferenceManager.getDefaultSharedPreferences(getActivity()), mServerSet);
		}
	}

	/**
	 * The list entry for the typed address and port; an empty port takes the field's hint.
	 */
	private static String serverEntry(EditText serverAddress, EditText serverPort) {
		if (!serverPort.getText().toString().equals("")) {
			// For example, address "srv" and port "4000" give "srv:4000".
			return serverAddress.getText().toString() + ":" + serverPort.getText().toString();
		}
		return serverAddress.getText().toString() + ":" + serverPort.getHint().toString();
	}

	private void doAdd(EditText serverAddress, EditText serverPort) {
		// Empty addresses are ignored, although validateInput already rejects them.
		if (serverAddress.getText().toString().equals("")) {
			return;
		}

		String newServer = serverEntry(serverAddress, serverPort);

		synchronized(sServerSetLock) {
			// A duplicate leaves both the list and the stored preferences unchanged and only shows
			// a toast.
			if (!mServerSet.contains(newServer)) {
				mServerSet.add(newServer);

				mServerListAdapter.setData(mServerSet);
				PreferencesParser.putServerList(PreferenceManager.getDefaultSharedPreferences(getActivity()), mServerSet);
			} else {
				Toast.makeText(getActivity(), R.string.server_duplicate, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Routes adapter callbacks by position only; the host string passed in is not used.
	 */
	ServerSettingsListAdapter.Listener mListListener = new ServerSettingsListAdapter.Listener() {
		@Override
		public void edit(int position, String host) {
			editServer(position);
		}

		@Override
		public void delete(int position, String host) {
			removeServer(position);
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the adapter when the view is torn down, so the RecyclerView no longer holds it.
		mServerList.setAdapter(null);
	}
}
