/*
 * Prints a product's shelf tag on a GP3120 label printer: the product's name and code, as many
 * copies as the user types. onActivityCreated reads the code and SN from the arguments and looks
 * the name up once in the local product table. It fills the view and the fields mProdcode and
 * mProdname, which print() later writes to the printer. Each print opens a new SmartPrinter from
 * the model, port and optional device numbers saved by PrinterSetting. Back, confirm and finish
 * all return to the fragment named under CLASS_KEY, or close the window when there is none.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.SmartPrinter;
import com.solritro.food.pages.sql.ProductDetail;

import java.util.List;

/**
 * 打印板签: prints the shelf tag of one product (name and code, the number of copies asked for)
 * on the label printer, the way BarcodePrint prints barcodes. Opened from ProductEdit with the
 * product's code and SN; finishing goes back to ProductEdit.
 */
public class PrintTag extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	/**
	 * Serves as this page's class name and as the CLASS_REPLACE_KEY value handed back when
	 * leaving.
	 */
	private static final String TAG = "PrintTag";
	/**
	 * Left and top offsets of the name line; the code line is printed 40 below it at the same left
	 * offset.
	 */
	private static final int printX = 20;
	private static final int printY = 40;

	private TextView vName;
	private TextView vCode;
	private EditText vNum;
	private Button vPrint;
	/**
	 * Both fields are filled in onActivityCreated and read by print(); a product with no matching
	 * row is printed with an empty name.
	 */
	private String mProdcode = "";
	private String mProdname = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.print_tag, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		vName = (TextView) getActivity().findViewById(R.id.printTag_name);
		vCode = (TextView) getActivity().findViewById(R.id.printTag_code);
		vNum = (EditText) getActivity().findViewById(R.id.printTag_num);
		vPrint = (Button) getActivity().findViewById(R.id.printTag_print);
		Bundle args = getArguments();
		// Missing arguments read as empty strings, so the lookup below runs with "" rather than
		// null.
		mProdcode = args.getString("com.solritro.food.pages.PrintTag.PRODCODE", "");
		String prodsn = args.getString("com.solritro.food.pages.PrintTag.PRODSN", "");
		DatabaseHelper dh = getDh();
		// The database handle is released right after this one query. Only the first matching
		// row's name is used, and with no row the name stays empty.
		List<ContentValues> list = ProductDetail.querySimpleList(dh.getDb(), mProdcode, prodsn);
		dbDestory(dh);
		if (list.size() > 0)
			mProdname = list.get(0).getAsString("pd_prodname");
		vName.setText(mProdname);
		vCode.setText(mProdcode);
		// Each click runs a whole print: check the count, connect, write and print.
		vPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				print();
			}
		});
	}

	private void print() {
		closeShoftInputMode();
		String num = vNum.getText().toString().trim();
		// Like BarcodePrint: a whole number of copies, not starting with 0.
		if (!ValidData.validInt(num) || num.indexOf("0") == 0) {
			showTips(getResources().getString(R.string.barcodeSetup_error_printnum));
			return;
		}
		SmartPrinter printer = null;
		// The saved entry is {model, port[, vendor id, product id]} or {model, port, address}.
		// Only the two GP3120 label models are opened here; any other model leaves printer null
		// and ends in the fail tip.
		String[] info = PrinterSalesTicket.getPrinterInfo(getActivity());
		if (info != null && info.length >= 2
				&& (info[0].equalsIgnoreCase("gp3120tl") || info[0].equalsIgnoreCase("gp3120tn"))) {
			printer = new SmartPrinter(getActivity().getApplicationContext(), info[1], info[0]);
			// Only a saved USB entry has four parts, and its two ids go to InitDevice before the
			// port opens. A three-part Bluetooth entry skips this step.
			if (info.length >= 4 && ValidData.validInt("" + info[2]) && ValidData.validInt("" + info[3]))
				printer.InitDevice(Integer.valueOf("" + info[2]), Integer.valueOf("" + info[3]));
			printer.OpenPort();
		}
		// Covers both an unsupported or missing model and a port that did not open.
		if (printer == null || !printer.IsOpen()) {
			showTips(getResources().getString(R.string.barcodeSetup_print_fail));
			return;
		}
		// The parameters are set before any text is written; the name and the code then go in as
		// two lines at the same x.
		printer.SetParams(printX, printY, 30, 20, 30, 3);
		printer.WriteData(printX, printY, mProdname);
		printer.WriteData(printX, printY + 40, mProdcode);
		// num passed the check above, so for example "3" asks DoPrint for 3 copies; a negative
		// result is shown as a failed print.
		int result = printer.DoPrint(Integer.valueOf(num));
		// resetData runs whether or not the print succeeded.
		printer.resetData();
		showTips(getResources().getString(result >= 0 ? R.string.printTag_printed : R.string.barcodeSetup_print_fail));
	}

	/**
	 * Returns to the fragment named under CLASS_KEY and hands it this page's TAG under
	 * CLASS_REPLACE_KEY. With no name there, the whole window closes instead.
	 */
	private void goBack() {
		String backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		if (backClass == null || backClass.equals("")) {
			getActivity().finish();
			return;
		}
		Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
		Bundle bundle = new Bundle();
		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", TAG);
		((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(bundle);
		((WindowActivity) getActivity()).showFragment(fragment, true, TAG);
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	/**
	 * Results handed to this page are ignored.
	 */
	@Override
	public void setResults(Bundle b) {
	}

	@Override
	public void onTitle() {
		((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(R.string.printTag_title);
	}

	/**
	 * Back, confirm and finish leave the same way; nothing is saved on this page.
	 */
	@Override
	public void onBackClick() {
		goBack();
	}

	@Override
	public void onConfirmClick() {
		goBack();
	}

	@Override
	public void onFinishClick() {
		goBack();
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public void onDestroyView() {
		// Marks the page gone; onActivityCreated clears the flag again when the view is rebuilt.
		isDestroy = true;
		super.onDestroyView();
	}
}
