/*
 * Inflates an install step's layout and fills two text views with the current build's product
 * name: the instruction body uses it for both of its placeholders and the mascot title uses it
 * once. The fragment holds no state and handles no input.
 */
package dk.prirevel.danalock.wiz.lock_install_wizard;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.R;

public class InstallLock02AskTodo3beebsFragment extends Fragment {
    @SuppressLint({"StringFormatInvalid", "StringFormatMatches"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lock_install_02_do3beebs, container, false);
        TextView tv = (TextView) view.findViewById(R.id.textBody2);
        tv.setText(getString(R.string.installtxt03_instruction, BuildFlavor.getProductName(), BuildFlavor.getProductName()));
        tv = (TextView) view.findViewById(R.id.mascotText);
        tv.setText(getString(R.string.install03_title, BuildFlavor.getProductName()));
        return view;
    }
}
