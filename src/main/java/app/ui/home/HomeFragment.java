/*
 * Inflates the home layout and binds its text view to the text of a fragment-scoped HomeViewModel.
 */
package app.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.belredor.photorecovery.R;

/**
 * 导航目的地 nav_home: 显示 HomeViewModel 的文字
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeViewModel viewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        TextView textView = root.findViewById(R.id.text_home);
        // Observing with the view lifecycle owner removes the observer when the view is destroyed,
        // so a recreated view does not leave old text views registered.
        viewModel.text.observe(getViewLifecycleOwner(), textView::setText);
        return root;
    }
}
