/*
 * Builds `Person` objects from RxJava sources that return fixed data. `fetchIds` emits one list of
 * four ids, and `flatMapIterable` splits it into single ids. Each id becomes a `Person` by zipping
 * a name (the id plus "Name") with an age (the id's `hashCode`). `toList` then gathers the persons
 * into a `Single`. The `fetchNames` variants differ only in the operator that maps each id to a
 * person.
 */
package in.mpower.getactive.mapp.android.chat.newChat.chatEngine;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class TestObservable {

    private void printPerson(Person person) {
        System.out.println(person.name);

    }

    public static class Person {
        private String name;
        private int age;

        public Person() {
        }

        public Person(String name, int age) {
            this.name = name;
            this.age = age;
        }

        public String getName() {
            return name;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public Observable<String> fetchName(String id) {
        return Observable.just(id + "Name");
    }

    public Observable<Integer> fetchAge(String id) {
        return Observable.just(id.hashCode());
    }

    public Observable<String> fetchId() {
        return Observable.just("id1");
    }

    public Observable<List<String>> fetchIds() {
        // Emits the whole list as a single item and then completes; the downstream `toList` emits
        // only after this `onComplete`.
        return Observable.create(emitter -> {
            List<String> ids = new ArrayList<>();
            ids.add("id1");
            ids.add("id2");
            ids.add("id3");
            ids.add("id4");
            emitter.onNext(ids);
            emitter.onComplete();
        });
    }


    public Single<List<Person>> fetchNames() {
        return fetchIds().flatMapIterable(ids -> ids)
                .flatMap(id -> fetchPerson(id))
                .toList();
    }

    /**
     * `switchMap` drops an earlier inner source when the next id arrives. Because these sources
     * emit synchronously, each person is still emitted before that happens.
     */
    public Single<List<Person>> fetchNamesV2() {
        return fetchIds().flatMapIterable(ids -> ids)
                .switchMap(id -> fetchPerson(id))
                .toList();
    }

    /**
     * `concatMap` subscribes to each id's source only after the previous one completes, so persons
     * keep the id order. `doOnNext` prints each name as it passes.
     */
    public Single<List<Person>> fetchNamesV3() {
        return fetchIds().flatMapIterable(ids -> ids)
                .concatMap(id -> fetchPerson(id))
                .doOnNext(person -> printPerson(person))
                .toList();
    }

    public Single<List<Person>> fetchPersons(List<String> ids) {
        // `fromArray` given one `List` emits that list as one item. An empty list yields an empty
        // result list.
        return Observable.fromArray(ids)
                .flatMapIterable(ids1 -> ids1)
                .flatMap(id -> fetchPerson(id))
                .toList();
    }

    public Observable<Person> fetchPerson(String id) {
        // For example, id "id2" gives the name "id2Name" and the age "id2".hashCode().
        return Observable.zip(fetchName(id).map(name -> name), fetchAge(id).map(age -> age), (name, age) -> new Person(name, age));
    }

    public Observable<Person> fetchPerson() {

        // Works like `fetchPerson(id)`, but the id comes from `fetchId`, so the name is always
        // "id1Name".
        return fetchId().flatMap(id -> Observable
                .zip(fetchName(id).map(name -> name), fetchAge(id).map(age -> age), (name, age) -> new Person(name, age)));
    }

    public Observable<String> fetchName1() {
        return fetchId().flatMap(id -> fetchName(id).map(name -> name));
    }
}
