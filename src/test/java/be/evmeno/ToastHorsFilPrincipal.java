package be.evmeno;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Toast créé hors du fil principal : en test, Compose reprend les effets sur le fil qui les réveille
 * (E/S) et non sur le fil principal comme AndroidUiDispatcher ; le Toast prend alors la boucle principale.
 */
@Implements(Toast.class)
public class ToastHorsFilPrincipal extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context contexte, CharSequence texte, int duree) {
        Toast toast = new Toast(contexte, Looper.getMainLooper());
        toast.setDuration(duree);
        toast.setText(texte);
        return toast;
    }
}
