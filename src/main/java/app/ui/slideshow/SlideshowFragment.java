/*
 * Inflates the slideshow layout and binds its text view to the text of a fragment-scoped
 * SlideshowViewModel.
 */
package app.ui.slideshow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.belredor.photorecovery.R;

/**
 * 导航目的地 nav_slideshow: 显示 SlideshowViewModel 的文字
 */
public class SlideshowFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SlideshowViewModel viewModel = new ViewModelProvider(this).get(SlideshowViewModel.class);
        View root = inflater.inflate(R.layout.fragment_slideshow, container, false);
        TextView textView = root.findViewById(R.id.text_slideshow);
        // Observing with the view lifecycle owner removes the observer when the view is destroyed,
        // so a recreated view does not leave the old text view still registered.
        viewModel.text.observe(getViewLifecycleOwner(), textView::setText);
        return root;
    }
}
