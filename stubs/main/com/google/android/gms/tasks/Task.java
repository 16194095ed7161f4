package com.google.android.gms.tasks;

/**
 * Ranplasan Play services (kliyan an pale sèlman ak app Play services, ki pa sou machin sa yo):
 * yon travay ki deja fini, ki rele koute siksè oswa echèk li.
 */
public class Task<T> {

    private final T rezilta;
    private final Exception erè;

    public Task(T rezilta, Exception erè) {
        this.rezilta = rezilta;
        this.erè = erè;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (erè == null) l.onSuccess(rezilta);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        if (erè != null) l.onFailure(erè);
        return this;
    }
}
