/*
 * Lets the user choose between a USB and a Bluetooth printer, stored through DatabaseHandler as
 * "1" for USB and "2" for Bluetooth. onCreateView ticks the radio button matching the stored mode,
 * and a click on setmode saves whichever button is then checked.
 */
package info.brasanor.slidingmenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import payit.et.wallet.R;

public class PrinterSettingFragment extends Fragment {
	
	TextView setmode;
	/**
	 * Static, so one handler is shared by all instances; each onCreateView replaces it.
	 */
	static DatabaseHandler db;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_printer_setting,
				container, false);
		
		db = new DatabaseHandler(getActivity());
		MainActivity.txt_heading.setText(getString(R.string.lbl_printer_setting));
		((TextView)rootView.findViewById(R.id.window_name)).setText(getString(R.string.lbl_printer_setting));
		((ImageView)rootView.findViewById(R.id.window_icon)).setBackgroundResource(R.drawable.mode);
		setmode = (TextView)rootView.findViewById(R.id.setmode);
		RadioButton p_usb = (RadioButton)rootView.findViewById(R.id.usbp);
		RadioButton p_blth = (RadioButton)rootView.findViewById(R.id.bluetoothp);
		
		String opt = db.getPrinterMode();
		// Only "1" ticks USB; "2" or any other stored value ticks Bluetooth.
		if(opt.equals("1")){
			p_usb.setChecked(true);
		}else{
			p_blth.setChecked(true);
		}
		
		setmode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				RadioGroup modeg = (RadioGroup)rootView.findViewById(R.id.moderadiogroup);
				int selectedId = 0;
				try {
					selectedId = modeg.getCheckedRadioButtonId();
				} catch (Exception e) {
					
				}
				
				 // If no button is checked (id -1) or the lookup threw (selectedId stays 0),
				 // neither case matches and nothing is saved or shown.
				 switch(selectedId) {
	                case R.id.bluetoothp:
	                	db.setPrinterMode("2");
	                	Toast.makeText(getActivity(),"Bluetooth Printer Set",Toast.LENGTH_SHORT).show();
	                    break;
	                case R.id.usbp:
	                	db.setPrinterMode("1");
	                	Toast.makeText(getActivity(),"USB Printer Set",Toast.LENGTH_SHORT).show();
	                    break;
	                 }
				
			}
		});
		return rootView;
	}
}
