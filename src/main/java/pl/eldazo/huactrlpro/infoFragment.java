/*
 * Shows the app's info screen inside MainActivity: a version label, a button that opens a PDF
 * manual in an external viewer, a subscription button handled by MyApp, and a support mail link.
 * The mail link fills in the subject and body with router details read from the shared MyApp
 * object. SetSubscriptionText changes the subscription texts later and depends on views found in
 * onCreateView, so it can run only after the view exists.
 */
package pl.eldazo.huactrlpro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link infoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class infoFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private MainActivity mainActivity;
    private MyApp app;

    private Button btnSubscription;
    private TextView tvAdditionalSupportText;

    public infoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment infoFragment.
     */
    public static infoFragment newInstance(String param1, String param2) {
        // Arguments go into a Bundle because the system recreates fragments through the empty
        // constructor and restores only their arguments.
        infoFragment fragment = new infoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here. The app reference taken from it is used later by the subscription and mail click
        // handlers.
        mainActivity = ((MainActivity)getActivity());
        app = ((MyApp) mainActivity.getApplication());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_info, container, false);


        TextView tvVersion = view.findViewById(R.id.tvVersion);
        TextView tvMail = view.findViewById(R.id.tvMail);

        btnSubscription  = view.findViewById(R.id.btnSubscription);
        tvAdditionalSupportText = view.findViewById(R.id.tvAdditionalSupportText);






        Button btnDownloadManual = view.findViewById(R.id.btnDownloadManual);
        btnDownloadManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // startActivity throws ActivityNotFoundException when no installed app handles
                // PDFs. The catch turns that, or any other failure, into a toast asking the user
                // to install a viewer.
                try {
                    Uri url = Uri.parse("http://docs.example/files/huactrl_manual_eng.pdf");

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(url, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(getActivity(),
     getResources().getString(R.string.installPdfViewer),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });


        btnSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // Delegates to MyApp, passing the host activity as the argument.
                 app.OpenSubscription(mainActivity);
            }
        });





        tvMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subject and body are URI-encoded separately so spaces and CRLF line breaks
                // survive inside the mailto query. The " - " plus app.soft part is added only when
                // app.soft is non-empty. Example: devName "X" with soft "" gives "My router model:
                // X".
                Uri uri = Uri.parse("mailto:support@mail.example?subject="
                        + Uri.encode("Please help with HuaCtrl")
                        + "&body="
                        + Uri.encode(
                                "My router model: " + app.devName + ((app.soft != null && !app.soft.equals("")) ? " - " + app.soft : "") + "\r\n" +
                                        "I use HuaCtrl PRO version: " + "1.0.43" + "\r\n" +
                                        "Info: " + app.netType2 + ", " + app.currentEnbid + ", " + app.ispName + ", " + "RSSI:" + app.rssi + "\r\n" +
                                        "Band config: " +  app.getRecent() + "\r\n\r\n" +
                                        "My problem is: (please describe Your problem below and if You can attach some screens)"
                        ));

                // ACTION_SENDTO with a mailto uri limits the chooser to apps that handle mail.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                emailIntent.setData(uri);
                startActivity(Intent.createChooser(emailIntent, "Send support email"));

                Toast toast = Toast.makeText(mainActivity, "We add some router data to email, its safe, all data are visible!", Toast.LENGTH_LONG);
                toast.show();
            }
        });

        // This version is a literal, so it must be kept in step with the one written into the mail
        // body.
        tvVersion.setText(String.format("huaCtrl PRO v.%s", "1.0.43"));

        return view;
    }





    /**
     * Needs onCreateView to have run, or both view fields are still null; getResources also needs
     * the fragment to be attached. The subscription string fills the format argument of
     * additional_support_TEXTB.
     */
    public void SetSubscriptionText(String subscription) {
        tvAdditionalSupportText.setText(getResources().getString(R.string.additional_support_TEXTB, subscription));
        btnSubscription.setText(R.string.change_subscription);
    }

    /**
     * Forwards the uri only while a listener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no listener after it leaves its activity.
        mListener = null;
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
