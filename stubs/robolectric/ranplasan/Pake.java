package ranplasan;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.android.apksig.ApkVerifier;
import com.android.apksig.SigningCertificateLineage;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.util.DataSources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

/**
 * Ranplasan pasè pakè aparèy la: anba Robolectric getPackageArchiveInfo bay null pou tout APK, e
 * app ki enstale a pa gen siyatè. Isit apksig li nan APK a non pakè a, vèsyon an, siyatè li yo ak
 * istwa wotasyon kle a; siyatè app ki enstale a se kle "app" magazen kle bilding lan (kat.kle).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class Pake extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String chemen, int flags) {
        try (RandomAccessFile f = new RandomAccessFile(chemen, "r")) {
            ApkVerifier.Result r = new ApkVerifier.Builder(new File(chemen))
                    .setMinCheckedPlatformVersion(Build.VERSION.SDK_INT).build().verify();
            if (!r.isVerified()) return null;
            ByteBuffer manifest = ApkUtils.getAndroidManifest(DataSources.asDataSource(f));
            PackageInfo p = new PackageInfo();
            p.packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate());
            p.setLongVersionCode(ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest));
            SigningCertificateLineage l = r.getSigningCertificateLineage();
            p.signingInfo = siyati(r.getSignerCertificates(), l == null ? null : l.getCertificatesInLineage());
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    private static SigningInfo siyati(List<? extends Certificate> siyatè, List<? extends Certificate> istwa) throws Exception {
        SigningInfo si = new SigningInfo();
        ShadowSigningInfo s = Shadow.extract(si);
        s.setSignatures(siyati(siyatè));
        if (istwa != null) s.setPastSigningCertificates(siyati(istwa));
        return si;
    }

    private static Signature[] siyati(List<? extends Certificate> sètifika) throws Exception {
        Signature[] s = new Signature[sètifika.size()];
        for (int i = 0; i < s.length; i++) s[i] = new Signature(sètifika.get(i).getEncoded());
        return s;
    }

    /** App ki enstale a siyen ak kle "app" la. */
    public static void siyenApEnstale(Context ctx) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("kat.kle"))) { ks.load(in, "changeit".toCharArray()); }
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signingInfo =
                siyati(List.of(ks.getCertificate("app")), null);
    }
}
